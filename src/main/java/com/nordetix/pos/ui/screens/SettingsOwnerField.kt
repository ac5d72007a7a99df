/*
 * Binds a text field labelled "Your name" to the owner MutableState, so edits show wherever that
 * state is read.
 */
package com.nordetix.pos.ui.screens

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import com.nordetix.pos.ui.components.PosTextField

class SettingsOwnerField(private val owner: MutableState<String>) {
    @Composable
    operator fun invoke() {
        PosTextField(
            value = owner.value,
            onValueChange = { owner.value = it },
            label = "Your name",
        )
    }
}
