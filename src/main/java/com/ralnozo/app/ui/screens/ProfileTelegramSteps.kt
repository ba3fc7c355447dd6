/*
 * Shows the steps for linking Telegram and lets the user check whether linking worked. It reads
 * the bot name and verification code from the shared tgBinding state and shows the /start command
 * to send. Its button reloads the profile in the given scope. tgBinding must hold a response
 * before this is composed, and setting it back to null is how a verified link ends the steps.
 */
package com.ralnozo.app.ui.screens

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.ralnozo.app.data.Repositories
import com.ralnozo.app.data.TelegramCodeResponse

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class ProfileTelegramSteps(
    private val scope: CoroutineScope,
    private val tgBinding: MutableState<TelegramCodeResponse?>
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        Column(modifier = Modifier.padding(12.dp)) {
            // Both !! reads throw if tgBinding is null, so this may only be composed while it
            // holds a response.
            Text("1. Откройте бота t.me/${tgBinding.value!!.bot_username}", fontSize = 13.sp)
            Text("2. Нажмите «Запустить» и отправьте боту команду:", fontSize = 13.sp)
            Text(
                text = "/start ${tgBinding.value!!.verification_code}",
                color = MaterialTheme.colorScheme.primary,
                fontWeight = FontWeight.Bold,
                fontSize = 16.sp,
                modifier = Modifier.fillMaxWidth().padding(vertical = 8.dp)
            )
            Text(
                "Код действует 10 минут. Не передавайте его никому.",
                fontSize = 11.sp,
                color = MaterialTheme.colorScheme.onSurfaceVariant
            )
            // The lambda is remembered per scope, so recompositions reuse one lambda instead of
            // giving the button a new one each time.
            val onClick: () -> Unit = remember(scope) {
                {
                    // If the refresh returns null or an unverified profile, nothing changes and
                    // the steps stay on screen for another try.
                    scope.launch {
                        // Once the bot has used the code, the fresh profile is verified and the
                        // steps close.
                        if (Repositories.refreshProfile(force = true)?.telegram_verified == true) tgBinding.value = null
                    }
                }
            }
            OutlinedButton(onClick = onClick, modifier = Modifier.padding(top = 8.dp)) {
                Text("Проверить привязку")
            }
        }
    }

}
