/*
 * Defines five hour states, whose ordinals and compareTo ordering follow declaration order,
 * AVAILABLE first.
 */
package com.ralnozo.app.util

enum class HourState {
    AVAILABLE, UNAVAILABLE, PENDING, CONFIRMED, IN_PROGRESS
}
