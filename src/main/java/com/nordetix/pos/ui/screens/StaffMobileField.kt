/*
 * Shows a phone-keyboard text input bound to a string state that the caller owns, and each edit
 * replaces the stored value.
 */
package com.nordetix.pos.ui.screens

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.input.KeyboardType
import com.nordetix.pos.ui.components.PosTextField

@Composable
internal fun StaffMobileField(mobile: MutableState<String>) {
    PosTextField(value = mobile.value, onValueChange = { mobile.value = it }, label = "07XXXXXXXX", keyboardType = KeyboardType.Phone)
}
