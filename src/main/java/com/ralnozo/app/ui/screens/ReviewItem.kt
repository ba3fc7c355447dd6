/*
 * Renders one review as a padded column: a top row with the author name on the left and the rating
 * on the right, then the review text, an optional reply line and a formatted timestamp. It holds
 * no state and only reads the Review it is given, so ReviewsScreen can use it as a list row.
 */
package com.ralnozo.app.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ralnozo.app.data.Review

import com.ralnozo.app.util.formatDateTime

@Composable
internal fun ReviewItem(review: Review) {
    Column(
        modifier = Modifier
            .padding(12.dp),
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
        ) {
            // An author name that is empty or only whitespace falls back to a fixed placeholder
            // label, so the left side of the row is never blank.
            Text(review.author_name.ifBlank { "Пользователь" }, fontWeight = FontWeight.Medium, fontSize = 13.sp)
            Text("★ ${review.rating}", color = Color(0xFFB45309), fontSize = 13.sp)
        }
        Text(review.text, modifier = Modifier.padding(top = 4.dp), fontSize = 13.sp)
        // The reply line is added only when reply is non-null and has a non-whitespace character;
        // otherwise the timestamp follows the text directly.
        if (!review.reply.isNullOrBlank()) {
            Text(
                "Ответ владельца: ${review.reply}",
                modifier = Modifier.padding(top = 4.dp),
                fontSize = 12.sp,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
        // created_at is passed unchanged to formatDateTime, which decides how it is parsed and
        // shown.
        Text(
            formatDateTime(review.created_at),
            fontSize = 11.sp,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            modifier = Modifier.padding(top = 4.dp),
        )
    }
}
