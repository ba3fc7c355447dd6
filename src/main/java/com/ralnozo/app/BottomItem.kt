package com.ralnozo.app

import androidx.compose.ui.graphics.vector.ImageVector
import com.ralnozo.app.ui.nav.Screen

private data class BottomItem(
    val screen: Screen,
    val label: String,
    val icon: ImageVector,
    val requiresAuth: Boolean
)
