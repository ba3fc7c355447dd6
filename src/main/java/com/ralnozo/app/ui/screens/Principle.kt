package com.ralnozo.app.ui.screens

/**
 * Private to this file, so only code in Principle.kt can use it.
 */
private data class Principle(val icon: String, val title: String, val text: String)
