/*
 * Opens the product form for editing: it stores this product as the one being edited, then raises
 * the adding flag.
 */
package com.nordetix.pos.ui.screens

import androidx.compose.runtime.MutableState
import com.nordetix.pos.data.local.entity.Product

internal class InventoryEditClick(
    private val product: Product,
    private val editingState: MutableState<Product?>,
    private val addingState: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        editingState.value = product
        addingState.value = true
    }
}
