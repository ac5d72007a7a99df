/*
 * Shows a plain text field bound two-way to caller-owned string state.
 */
package com.nordetix.pos.ui.screens

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.nordetix.pos.ui.components.PosTextField

internal class LastNameField(
    private val last: MutableState<String>,
) : @Composable () -> Unit {
    @Composable
    override fun invoke(): Unit {
        // This read makes the field recompose when the state changes.
        val value: String = last.value
        PosTextField(
            value = value,
            onValueChange = { last.value = it },
            label = "Moyo",
        )
    }
}
