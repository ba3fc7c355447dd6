package com.ralnozo.app.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.ralnozo.app.util.VISIBILITY_FILTER_OPTIONS

/**
 * The caller owns both states. Edits here change its list and value directly.
 */
private class VisibilityOptionsContent(
    private val visibilityOptions: SnapshotStateList<String>,
    private val minRating: MutableState<String>
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        Column(modifier = Modifier.padding(12.dp)) {
            Text(
                "Контакты будут видны пользователям, которые соответствуют хотя бы одному из условий:",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                fontSize = androidx.compose.ui.unit.TextUnit(12f, androidx.compose.ui.unit.TextUnitType.Sp)
            )
            // Rows follow the iteration order of VISIBILITY_FILTER_OPTIONS.
            for ((key, label) in VISIBILITY_FILTER_OPTIONS) {
                androidx.compose.foundation.layout.Row(
                    modifier = androidx.compose.ui.Modifier
                        .fillMaxWidth()
                        .clickable {
                            // Tapping anywhere on the row toggles the same list the checkbox
                            // edits. The contains check keeps a key from being added twice.
                            if (visibilityOptions.contains(key)) visibilityOptions.remove(key)
                            else visibilityOptions.add(key)
                        },
                    verticalAlignment = androidx.compose.ui.Alignment.CenterVertically
                ) {
                    // Checked state is read from the shared list, so a row click and a checkbox
                    // tap always agree.
                    Checkbox(
                        checked = visibilityOptions.contains(key),
                        onCheckedChange = { checked ->
                            if (checked) visibilityOptions.add(key)
                            else visibilityOptions.remove(key)
                        }
                    )
                    Text(label, fontSize = androidx.compose.ui.unit.TextUnit(13f, androidx.compose.ui.unit.TextUnitType.Sp))
                }
                // The rating field appears only while RATING_ABOVE is selected. Unchecking hides
                // it but leaves minRating's text in place, and the text is stored exactly as
                // typed, without parsing.
                if (key == "RATING_ABOVE" && visibilityOptions.contains(key)) {
                    OutlinedTextField(
                        value = minRating.value,
                        onValueChange = { minRating.value = it },
                        label = { Text("Минимальный рейтинг") },
                        singleLine = true,
                        modifier = Modifier
                            .fillMaxWidth(0.5f)
                            .padding(start = 16.dp, bottom = 8.dp)
                    )
                }
            }
        }
    }
}
