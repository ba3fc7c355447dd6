package com.ralnozo.app.ui.screens

/**
 * File-private; pairs a success flag with a message to show.
 */
private data class CheckResult(val success: Boolean, val message: String)
