/*
 * Shows a text input whose label is a phone-number pattern, bound to a string state that the
 * caller owns.
 */
package com.nordetix.pos.ui.screens

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.input.KeyboardType
import com.nordetix.pos.ui.components.PosTextField

@Composable
private fun SettingsFeatureMobileField(mobile: MutableState<String>) {
    PosTextField(
        value = mobile.value,
        onValueChange = { mobile.value = it },
        label = "07XXXXXXXX",
        keyboardType = KeyboardType.Phone,
    )
}
