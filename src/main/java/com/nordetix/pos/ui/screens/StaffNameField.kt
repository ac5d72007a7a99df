/*
 * Shows a text input for a cashier name, bound to a string state that the caller owns and passing
 * no keyboard type.
 */
package com.nordetix.pos.ui.screens

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.nordetix.pos.ui.components.PosTextField

@Composable
internal fun StaffNameField(name: MutableState<String>) {
    PosTextField(value = name.value, onValueChange = { name.value = it }, label = "Cashier name")
}
