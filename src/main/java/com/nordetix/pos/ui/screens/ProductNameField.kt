/*
 * Edits the product name text. The caller's shared string state feeds a PosTextField, and each
 * edit is written back with "Coca-Cola 2L" as the placeholder.
 */
package com.nordetix.pos.ui.screens

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import com.nordetix.pos.ui.components.PosTextField

internal class ProductNameField(
    private val state: MutableState<String>,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        PosTextField(
            state.value,
            { state.value = it },
            placeholder = "Coca-Cola 2L",
        ) }
}
