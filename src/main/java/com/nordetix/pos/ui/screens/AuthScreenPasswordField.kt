/*
 * Renders a password-flagged text field with the password keyboard type, bound to a caller-owned
 * MutableState string, where each edit replaces the state's value for the caller to read.
 */
package com.nordetix.pos.ui.screens

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.input.KeyboardType

import com.nordetix.pos.ui.components.PosTextField

private class AuthScreenPasswordField(
    private val deletePassword: MutableState<String>
) {

    @Composable
    fun Content() {
        val password = deletePassword.value
        PosTextField(
            value = password,
            onValueChange = { deletePassword.value = it },
            label = "Enter password",
            isPassword = true,
            keyboardType = KeyboardType.Password
        )
    }
}
