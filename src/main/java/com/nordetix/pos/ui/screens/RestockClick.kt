/*
 * Marks this product as the one being restocked by storing it in the shared restocking state.
 */
package com.nordetix.pos.ui.screens

import androidx.compose.runtime.MutableState
import com.nordetix.pos.data.local.entity.Product

internal class RestockClick(
    private val product: Product,
    private val restockingState: MutableState<Product?>,
) : () -> Unit {
    override fun invoke() {
        restockingState.value = product
    }
}
