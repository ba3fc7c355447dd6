package com.ralnozo.app.ui.screens

/**
 * Private, so only code in this file can create or read a Section.
 */
private data class Section(val icon: String, val title: String, val items: List<String>)
