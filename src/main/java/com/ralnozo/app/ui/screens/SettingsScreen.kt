package com.ralnozo.app.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavHostController

import com.ralnozo.app.data.ApiClient
import com.ralnozo.app.data.Repositories
import com.ralnozo.app.prefs.TokenStorage

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * Result of a server address check, shown below the buttons.
 */
private data class CheckResult(val success: Boolean, val message: String)

/**
 * Validates the address, saves it and checks the server. If the server
 * does not respond, the previous address is put back.
 */
private fun CoroutineScope.checkAndSave(
    storage: TokenStorage,
    candidate: String,
    setResult: (CheckResult) -> Unit,
    setChecking: (Boolean) -> Unit
): Job = launch {
    val normalized = candidate.trim().trimEnd('/')
    if (!normalized.startsWith("http://") && !normalized.startsWith("https://")) {
        setResult(CheckResult(false, "Адрес должен начинаться с http:// или https://"))
        return@launch
    }
    /**
     * Set before the network call so the buttons disable and the spinner shows for the whole
     * check.
     */
    setChecking(true)
    // Save before checking; restored below if the check fails.
    val old = storage.apiBaseUrl
    /**
     * Storage is written only when the address actually changes; re-checking the current address
     * leaves storage alone.
     */
    if (normalized != old) {
        storage.apiBaseUrl = normalized
    }
    /**
     * The result of this call decides whether the new address is kept or the old one is restored.
     */
    val ok = Repositories.healthCheck()
    if (ok) {
        setResult(CheckResult(true, "Сервер отвечает. Данные приложения теперь загружаются с $normalized"))
    } else {
        // Restoring only when a write happened means a failed check of the unchanged address keeps
        // that address stored.
        if (normalized != old) {
            storage.apiBaseUrl = old
        }
        setResult(CheckResult(false, "Сервер недоступен или не содержит API «Напряжение в помощь!» (/api/v1/health/)"))
    }
    /**
     * Cleared after the result is set, which re-enables both buttons.
     */
    setChecking(false)
}

@Composable
fun SettingsScreen(nav: NavHostController) {
    // When no TokenStorage is available the screen renders nothing at all, including no back
    // button.
    val storage = ApiClient.tokenStorage ?: return
    val scope = rememberCoroutineScope()
    // Seeded once from storage; remember keeps the typed text across recompositions, and it is not
    // refreshed if storage changes afterwards.
    var url by remember { mutableStateOf(storage.apiBaseUrl) }
    var checking by remember { mutableStateOf(false) }
    var status by remember { mutableStateOf<CheckResult?>(null) }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(16.dp)
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.Top
        ) {
            Text("Настройки", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleLarge)
            TextButton(onClick = { nav.popBackStack() }) { Text("← Назад") }
        }

        Surface(
            modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp),
            shape = MaterialTheme.shapes.medium,
            color = MaterialTheme.colorScheme.surface,
            tonalElevation = 1.dp
        ) {
            Column(modifier = Modifier.padding(14.dp)) {
                Text("Адрес сервера (API)", fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.titleSmall)
                Text(
                    "Укажите адрес своего сервера «Напряжение в помощь!». После смены данные приложения будут загружаться с нового адреса.",
                    modifier = Modifier.padding(top = 4.dp),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    fontSize = 12.sp
                )
                Spacer(Modifier.height(10.dp))
                OutlinedTextField(
                    value = url,
                    onValueChange = { url = it; status = null },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("Адрес API") },
                    singleLine = true
                )
                Spacer(Modifier.height(10.dp))
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Button(
                        onClick = { scope.checkAndSave(storage, url, { status = it }, { checking = it }) },
                        enabled = !checking
                    ) {
                        Text(if (checking) "Проверка..." else "Проверить и сохранить")
                    }
                    OutlinedButton(
                        onClick = { url = "https://server.example"; status = null },
                        enabled = !checking
                    ) { Text("По умолчанию") }
                    if (checking) {
                        CircularProgressIndicator(modifier = Modifier.padding(start = 8.dp))
                    }
                }
                // Shown only after a check has produced a result; success gets a check mark and
                // green, failure a cross and the theme's error colour.
                status?.let {
                    Spacer(Modifier.height(8.dp))
                    Text(
                        text = if (it.success) "✓ ${it.message}" else "✕ ${it.message}",
                        color = if (it.success) Color(0xFF15803D) else MaterialTheme.colorScheme.error,
                        fontSize = 13.sp
                    )
                }
            }
        }

        Text(
            "Версия приложения: 1.0.0 (build 1)",
            modifier = Modifier.padding(top = 12.dp),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            fontSize = 12.sp
        )
    }
}
