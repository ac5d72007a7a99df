/*
 * Shows a phone-keyboard text field bound two-way to a caller-owned string state.
 */
package com.nordetix.pos.ui.screens

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.input.KeyboardType
import com.nordetix.pos.ui.components.PosTextField

internal class PhoneField(
    private val phone: MutableState<String>,
) : @Composable () -> Unit {
    @Composable
    override fun invoke(): Unit {
        val value: String = phone.value
        // onValueChange stores the text exactly as typed, and no format check happens here.
        PosTextField(
            value = value,
            onValueChange = { phone.value = it },
            label = "07XXXXXXXX",
            keyboardType = KeyboardType.Phone,
        )
    }
}
