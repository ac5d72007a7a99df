/*
 * Stores this product in the restocking state when invoked, exactly as RestockClick does.
 */
package com.nordetix.pos.ui.screens

import androidx.compose.runtime.MutableState
import com.nordetix.pos.data.local.entity.Product

internal class WarningRestockClick(
    private val product: Product,
    private val restockingState: MutableState<Product?>,
) : () -> Unit {
    override fun invoke() {
        restockingState.value = product
    }
}
