/*
 * Shows a decimal-keyboard text field bound two-way to a caller-owned string state.
 */
package com.nordetix.pos.ui.screens

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.input.KeyboardType
import com.nordetix.pos.ui.components.PosTextField

/**
 * Being a composable function type, an instance can be passed wherever a composable lambda is
 * expected.
 */
internal class AmountField(
    private val amt: MutableState<String>,
) : @Composable () -> Unit {
    @Composable
    override fun invoke(): Unit {
        val value: String = amt.value
        PosTextField(
            value = value,
            onValueChange = { amt.value = it },
            label = "0.00",
            keyboardType = KeyboardType.Decimal,
        )
    }
}
