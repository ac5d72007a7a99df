package com.nordetix.pos.ui.screens

import com.nordetix.pos.data.local.entity.Product

// Stock on hand relative to the low-stock threshold, clamped to 0..1; full when no threshold is set.
internal class StockLevelFraction(
    private val product: Product,
) : () -> Float {
    override fun invoke(): Float =
        if (product.lowStockThreshold <= 0) {
            // A threshold of zero or below would mean dividing by zero.
            1f
        } else {
            (product.quantity / product.lowStockThreshold).toFloat().coerceIn(0f, 1f)
        }
}
