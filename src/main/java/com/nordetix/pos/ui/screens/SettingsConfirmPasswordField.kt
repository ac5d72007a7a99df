/*
 * Shows a password input labelled for repeating the new password, backed by a string state that
 * the caller owns.
 */
package com.nordetix.pos.ui.screens

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.input.KeyboardType
import com.nordetix.pos.ui.components.PosTextField

@Composable
private fun SettingsConfirmPasswordField(confirm: MutableState<String>) {
    PosTextField(
        value = confirm.value,
        onValueChange = { confirm.value = it },
        label = "Repeat new password",
        keyboardType = KeyboardType.Password,
        isPassword = true,
    )
}
