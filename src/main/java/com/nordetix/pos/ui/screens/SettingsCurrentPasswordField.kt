/*
 * Shows a password input labelled for the current password, reading and writing a string state
 * that the caller owns.
 */
package com.nordetix.pos.ui.screens

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.input.KeyboardType
import com.nordetix.pos.ui.components.PosTextField

@Composable
private fun SettingsCurrentPasswordField(current: MutableState<String>) {
    PosTextField(
        value = current.value,
        onValueChange = { current.value = it },
        label = "Current password",
        keyboardType = KeyboardType.Password,
        isPassword = true,
    )
}
