/*
 * Shows an email-keyboard text input bound to a string state that the caller owns, with a sample
 * address as its label.
 */
package com.nordetix.pos.ui.screens

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.input.KeyboardType
import com.nordetix.pos.ui.components.PosTextField

@Composable
internal fun StaffEmailField(email: MutableState<String>) {
    PosTextField(value = email.value, onValueChange = { email.value = it }, label = "cashier@example.com", keyboardType = KeyboardType.Email)
}
