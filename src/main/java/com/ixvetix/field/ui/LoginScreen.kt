/*
 * Collects a username and password and hands them to onLogin exactly as typed, leaving trimming
 * and validation to the callback. A non-null message, such as a server error, appears under the
 * button with a "Kapat" button that calls onDismissMessage, so the message stays until the caller
 * clears it. Both fields survive recreation through rememberSaveable.
 */
package com.ixvetix.field.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp

@Composable
fun LoginScreen(message: String?, onLogin: (String, String) -> Unit, onDismissMessage: () -> Unit) {
    var username by rememberSaveable { mutableStateOf("") }
    var password by rememberSaveable { mutableStateOf("") }
    Column(
        Modifier.fillMaxSize().padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp, Alignment.CenterVertically),
    ) {
        Text("Saha girişi", style = MaterialTheme.typography.headlineSmall)
        OutlinedTextField(username, { username = it }, Modifier.fillMaxWidth(), label = { Text("Kullanıcı adı") }, singleLine = true)
        // Masks the typed characters and asks for a password keyboard.
        OutlinedTextField(
            password,
            { password = it },
            Modifier.fillMaxWidth(),
            label = { Text("Şifre") },
            singleLine = true,
            visualTransformation = PasswordVisualTransformation(),
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
        )
        // The button is always enabled, so empty fields are passed on as well.
        Button({ onLogin(username, password) }, Modifier.fillMaxWidth()) { Text("Giriş yap") }
        message?.let {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // weight(1f) gives the message the row's remaining width, so the dismiss button
                // stays in view.
                Text(it, Modifier.weight(1f), color = MaterialTheme.colorScheme.primary)
                TextButton(onDismissMessage) { Text("Kapat") }
            }
        }
    }
}
