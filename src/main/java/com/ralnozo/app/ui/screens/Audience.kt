package com.ralnozo.app.ui.screens

/**
 * Private to this file, so only code in Audience.kt can use it.
 */
private data class Audience(val icon: String, val who: String, val pain: String, val solution: String)
