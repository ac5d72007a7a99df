/*
 * Maps a tab label to screen state. Three of the four branches switch the page string, while "Add
 * Product" clears the edited product and raises the adding flag instead.
 */
package com.nordetix.pos.ui.screens

import androidx.compose.runtime.MutableState
import com.nordetix.pos.data.local.entity.Product

internal class InventoryTabClick(
    private val label: String,
    private val pageState: MutableState<String>,
    private val editingState: MutableState<Product?>,
    private val addingState: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        // Any label other than the three matched ones falls through to the warnings page.
        when (label) {
            "Products" -> pageState.value = "products"
            "Add Product" -> {
                editingState.value = null
                addingState.value = true
            }
            "Purchase History" -> pageState.value = "history"
            else -> pageState.value = "warnings"
        }
    }
}
