/*
 * Edits the category text. The caller's shared string state feeds a PosTextField, and each edit is
 * written back with "Drinks" as the placeholder.
 */
package com.nordetix.pos.ui.screens

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import com.nordetix.pos.ui.components.PosTextField

internal class ProductCategoryField(
    private val state: MutableState<String>,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        PosTextField(
            state.value,
            { state.value = it },
            placeholder = "Drinks",
        ) }
}
