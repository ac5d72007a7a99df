/*
 * Renders a phone-keyboard text field bound to a caller-owned MutableState string and writes each
 * edit back into that state.
 */
package com.nordetix.pos.ui.screens

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.input.KeyboardType

import com.nordetix.pos.ui.components.PosTextField

private class AuthScreenMobileField(
    private val deleteMobile: MutableState<String>
) {

    @Composable
    fun Content() {
        // Reading the state here makes Compose recompose this field whenever the value changes.
        val mobile = deleteMobile.value
        PosTextField(
            value = mobile,
            onValueChange = { deleteMobile.value = it },
            label = "07XXXXXXXX",
            keyboardType = KeyboardType.Phone
        )
    }
}
