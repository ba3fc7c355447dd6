/*
 * Supplies composable content with one of two fixed Material 3 color schemes, choosing dark or
 * light from a flag that defaults to the system dark-mode setting. Only colors are overridden, so
 * typography and shapes keep the MaterialTheme defaults.
 */
package com.ralnozo.app.ui.theme

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

private val BrandPrimary = Color(0xFF2563EB)
private val BrandPrimaryDark = Color(0xFF1D4ED8)
private val BrandLight = Color(0xFFDBEAFE)

/**
 * Roles not named here, such as tertiary, keep the lightColorScheme defaults.
 */
private val LightColors: ColorScheme = lightColorScheme(
    primary = BrandPrimary,
    onPrimary = Color.White,
    primaryContainer = BrandLight,
    onPrimaryContainer = Color(0xFF1E3A8A),
    secondary = Color(0xFF475569),
    background = Color(0xFFF9FAFB),
    surface = Color.White,
    surfaceVariant = Color(0xFFF3F4F6),
    error = Color(0xFFDC2626),
)

/**
 * No onPrimaryContainer is given, so that role keeps the darkColorScheme default.
 */
private val DarkColors: ColorScheme = darkColorScheme(
    primary = Color(0xFF60A5FA),
    onPrimary = Color(0xFF1E3A8A),
    primaryContainer = Color(0xFF1E40AF),
    secondary = Color(0xFF94A3B8),
    background = Color(0xFF111827),
    surface = Color(0xFF1F2937),
    surfaceVariant = Color(0xFF374151),
    error = Color(0xFFF87171),
)

@Composable
fun PlugShareTheme(
    darkTheme: Boolean = isSystemInDarkTheme(),
    content: @Composable () -> Unit,
) {
    // Passing darkTheme explicitly overrides the system setting.
    MaterialTheme(
        colorScheme = if (darkTheme) DarkColors else LightColors,
        content = content,
    )
}
