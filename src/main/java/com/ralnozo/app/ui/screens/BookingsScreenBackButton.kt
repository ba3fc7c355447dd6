package com.ralnozo.app.ui.screens

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.navigation.NavHostController

@Composable
private fun BackButton(nav: NavHostController) {
    // Pops the current destination; the Boolean result of popBackStack is ignored.
    TextButton(onClick = { nav.popBackStack() }) {
        Text("Закрыть")
    }
}
