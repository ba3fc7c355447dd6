package com.ralnozo.app.util

/** Summary state of a calendar day; see [dayState]. */
enum class DayState { EMPTY, PENDING, CONFIRMED, FULL }
