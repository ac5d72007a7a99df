/*
 * Shows a password input bound to a string state that the caller owns; its label states a
 * six-character minimum that this function does not check.
 */
package com.nordetix.pos.ui.screens

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.input.KeyboardType
import com.nordetix.pos.ui.components.PosTextField

@Composable
internal fun StaffPasswordField(password: MutableState<String>) {
    PosTextField(value = password.value, onValueChange = { password.value = it }, label = "Min 6", keyboardType = KeyboardType.Password, isPassword = true)
}
