/*
 * Collects email, password, phone and username, sends them to Repositories.register in a
 * main-thread coroutine, and on success moves to Login through toLogin. While the call runs, busy
 * disables the submit button and changes its label, and error shows the caught message. The back
 * button only pops, while both the success path and the bottom link use toLogin.
 */
package com.ralnozo.app.ui.screens

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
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
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavHostController

import com.ralnozo.app.data.Repositories
import com.ralnozo.app.ui.nav.Screen

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

@Composable
fun RegisterScreen(nav: NavHostController) {
    // Tied to this screen's composition, so leaving the screen cancels a register call still in
    // flight.
    val scope = rememberCoroutineScope()
    var email by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    var phone by remember { mutableStateOf("") }
    var username by remember { mutableStateOf("") }
    var busy by remember { mutableStateOf(false) }
    // Empty means no error. Unlike Login, edits do not clear it; only the next submit does.
    var error by remember { mutableStateOf("") }

    // Leaves Register for Login: back to it when it sent the user here, otherwise it is opened.
    val toLogin = {
        nav.popBackStack()
        nav.navigate(Screen.Login.route) { launchSingleTop = true }
    }

    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp)) {
        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.Top
        ) {
            Text("Регистрация", style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold)
            // A plain pop, so back never opens Login and returns to whichever screen opened
            // Register.
            TextButton(onClick = { nav.popBackStack() }) { Text("← Назад") }
        }
        Spacer(Modifier.height(8.dp))
        OutlinedTextField(
            value = email,
            onValueChange = { email = it },
            label = { Text("Email") },
            singleLine = true,
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email),
            modifier = Modifier.fillMaxWidth()
        )
        OutlinedTextField(
            value = password,
            onValueChange = { password = it },
            label = { Text("Пароль") },
            singleLine = true,
            visualTransformation = PasswordVisualTransformation(),
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
            modifier = Modifier.fillMaxWidth().padding(top = 8.dp)
        )
        OutlinedTextField(
            value = phone,
            onValueChange = { phone = it },
            label = { Text("Телефон") },
            singleLine = true,
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone),
            modifier = Modifier.fillMaxWidth().padding(top = 8.dp)
        )
        OutlinedTextField(
            value = username,
            onValueChange = { username = it },
            label = { Text("Имя пользователя") },
            singleLine = true,
            modifier = Modifier.fillMaxWidth().padding(top = 8.dp)
        )
        if (error.isNotEmpty()) {
            Text(error, color = MaterialTheme.colorScheme.error, fontSize = 13.sp, modifier = Modifier.padding(top = 8.dp))
        }
        // There is no blank check here. Every tap sends the fields, and any exception register
        // throws becomes the error text.
        Button(
            onClick = {
                busy = true
                error = ""
                // On the main thread: navigation must not run where the network call resumed.
                scope.launch(Dispatchers.Main) {
                    try {
                        // Email, phone and username are trimmed, while the password is sent
                        // exactly as typed.
                        Repositories.register(email.trim(), password, phone.trim(), username.trim())
                        // After Login → Register, the pop leaves Login on top and launchSingleTop
                        // reuses it. When Register was opened from Profile, the pop returns to
                        // Profile and a new Login is pushed above it.
                        toLogin()
                    } catch (e: Exception) {
                        error = e.message ?: "Ошибка регистрации"
                    }
                    // Runs after both success and failure, re-enabling the button.
                    busy = false
                }
            },
            enabled = !busy,
            modifier = Modifier.fillMaxWidth().padding(top = 12.dp)
        ) { Text(if (busy) "Отправка..." else "Зарегистрироваться") }
        // Same path as after a successful registration, so an existing user reaches Login the same
        // way.
        TextButton(onClick = toLogin, modifier = Modifier.fillMaxWidth()) {
            Text("Уже есть аккаунт? Войти")
        }
    }
}
