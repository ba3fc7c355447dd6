/*
 * Draws a 24-hour picker as a 4-by-6 grid of clickable tiles, plus a colour legend. HourTiles
 * reads per-hour flags from parallel lists indexed by hour, picks each tile's colour in a fixed
 * priority order, and gets per-state colours from stateColor. The grid keeps no state of its own:
 * a click only reports the hour index through onHourClick, so the caller must update active or
 * selectedHours to change the tiles. HourLegend draws a row of labelled dots through LegendItem.
 */
package com.ralnozo.app.ui.widgets

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.ralnozo.app.util.HourState

/**
 * Сетка 4x6 плиток часов 0-23.
 *
 * Поддерживает:
 * - Контролируемый массив booleans (active: List<Boolean> из 24 элементов)
 * - Дизейбл конкретных часов (disabled: List<Boolean>)
 * - Часы только для продления (continueOnly) и заблокированные часы (blocked)
 * - Состояния часов (states) и выбранные часы (selectedHours)
 */
@Composable
fun HourTiles(
    active: List<Boolean>,
    disabled: List<Boolean> = List(24) { false },
    continueOnly: List<Boolean> = List(24) { false },
    blocked: List<Boolean> = List(24) { false },
    states: List<HourState>? = null,
    selectedHours: Set<Int> = emptySet(),
    onHourClick: (Int) -> Unit,
    label: String? = null,
    modifier: Modifier = Modifier,
) {
    // The label, if any, sits above the four tile rows.
    Column(modifier = modifier.fillMaxWidth()) {
        if (label != null) {
            Text(
                label,
                fontSize = 12.sp,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
        (0..3).forEach { row ->
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(top = if (row == 0) 4.dp else 2.dp),
                horizontalArrangement = Arrangement.spacedBy(2.dp),
                verticalAlignment = Alignment.Top,
            ) {
                (0..5).forEach { col ->
                    val h = row * 6 + col
                    // getOrElse treats any hour beyond a list's size as false, so shorter lists
                    // never throw. For example, a 12-item active list leaves hours 12–23 inactive.
                    val isActive = active.getOrElse(h) { false }
                    val isDisabled = disabled.getOrElse(h) { false }
                    // A null or short states list yields null here, so the tile falls back to the
                    // flag-based colours below.
                    val hourState = states?.getOrNull(h)
                    // продление показывается только для доступных и не выбранных часов
                    val isContinueOnly = continueOnly.getOrElse(h) { false } && !isDisabled && h !in selectedHours
                    // The blocked look is suppressed once the hour is active or selected, so a
                    // chosen hour never appears blocked.
                    val isBlockedHour = blocked.getOrElse(h) { false } && !isActive && h !in selectedHours

                    // Цвет плитки
                    val tileColor = when {
                        // The first matching branch wins: active or selected, then state, then
                        // blocked, then continue-only. For example, an unselected hour that is
                        // both blocked and CONFIRMED shows the confirmed colour.
                        isActive -> MaterialTheme.colorScheme.primary
                        h in selectedHours -> MaterialTheme.colorScheme.primary
                        hourState != null -> stateColor(hourState)
                        isBlockedHour -> Color(0xFF374151) // тёмно-серый — заблокированный час
                        isContinueOnly -> Color(0xFFC7D2FE) // светло-синий — только продление
                        isDisabled -> MaterialTheme.colorScheme.surfaceVariant
                        else -> MaterialTheme.colorScheme.surfaceVariant
                    }

                    // Only a disabled, inactive tile is faded to 0.4 alpha. An active tile stays
                    // opaque even when it is disabled.
                    val tileBg =
                        if (isActive) tileColor.copy(alpha = 1f)
                        else tileColor.copy(alpha = if (isDisabled) 0.4f else 1f)

                    // weight(1f) splits the row width evenly among the six tiles. The index is h =
                    // row * 6 + col, so row 2, col 3 is hour 15. Blocked and continue-only tiles
                    // remain clickable; only disabled ones are not.
                    Box(
                        modifier = Modifier
                            .weight(1f)
                            .size(28.dp)
                            .background(
                                tileBg,
                                RoundedCornerShape(6.dp),
                            )
                            .clickable(enabled = !isDisabled) { onHourClick(h) },
                        contentAlignment = Alignment.Center,
                    ) {
                        Text(
                            h.toString(),
                            fontSize = 9.sp,
                            color = if (!isActive && (hourState == null || hourState == HourState.AVAILABLE)) {
                                // Text stays dark only on inactive tiles with no state or
                                // AVAILABLE; every other case uses white text.
                                MaterialTheme.colorScheme.onSurfaceVariant
                            } else Color.White,
                        )
                    }
                }
            }
        }
    }
}

/** Цвет состояния часа. */
@Composable
fun stateColor(state: HourState): Color {
    // Because this when is returned without an else, it must cover every HourState value, so
    // adding a new value requires a branch here.
    return when (state) {
        HourState.AVAILABLE -> MaterialTheme.colorScheme.surfaceVariant
        HourState.UNAVAILABLE -> Color(0xFFD1D5DB)
        HourState.PENDING -> Color(0xFFFDE047)
        HourState.CONFIRMED -> Color(0xFF4ADE80) // зелёный — подтверждено
        HourState.IN_PROGRESS -> Color(0xFF60A5FA) // синий — в процессе
    }
}

/** Легенда состояний. */
@Composable
fun HourLegend(modifier: Modifier = Modifier) {
    Row(
        modifier = modifier.padding(top = 4.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // These literals repeat the CONFIRMED, PENDING and IN_PROGRESS colours from stateColor and
        // must be changed together to keep the legend matching the tiles.
        LegendItem(Color(0xFF4ADE80), "подтверждено")
        LegendItem(Color(0xFFFDE047), "ожидает")
        LegendItem(Color(0xFF60A5FA), "в процессе")
        LegendItem(MaterialTheme.colorScheme.surfaceVariant, "свободно")
    }
}

/**
 * Draws a 10dp coloured dot with a small caption beside it, vertically centred.
 */
@Composable
private fun LegendItem(color: Color, label: String) {
    Row(
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        Box(
            modifier = Modifier
                .size(10.dp)
                .background(color, CircleShape),
        )
        Text(
            label,
            fontSize = 10.sp,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }
}
