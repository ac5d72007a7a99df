/*
 * Shows a text field that writes every edit, unchecked, straight into a caller-owned string state.
 */
package com.nordetix.pos.ui.screens

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.nordetix.pos.ui.components.PosTextField

internal class FirstNameField(
    private val first: MutableState<String>,
) : @Composable () -> Unit {
    @Composable
    override fun invoke(): Unit {
        // Reading state here triggers recomposition on each edit.
        val value: String = first.value
        PosTextField(
            value = value,
            onValueChange = { first.value = it },
            label = "Tendai",
        )
    }
}
