/*
 * Holds a start and end integer as an immutable pair with value-based equality and copy.
 */
package com.ralnozo.app.util

data class HourBlock(val start: Int, val end: Int)
