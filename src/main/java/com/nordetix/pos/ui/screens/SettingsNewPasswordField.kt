/*
 * Shows a password input for the new password, bound to a string state that the caller owns.
 */
package com.nordetix.pos.ui.screens

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.input.KeyboardType
import com.nordetix.pos.ui.components.PosTextField

@Composable
private fun SettingsNewPasswordField(next: MutableState<String>) {
    PosTextField(
        value = next.value,
        onValueChange = { next.value = it },
        label = "At least 4 characters",
        keyboardType = KeyboardType.Password,
        isPassword = true,
    )
}
