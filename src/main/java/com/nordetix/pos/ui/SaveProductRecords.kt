/*
 * Upserts a product, then logs a stock movement for any change in quantity: a new product gets a
 * restock of qty, and an existing one gets an adjustment of the difference.
 */
package com.nordetix.pos.ui

import com.nordetix.pos.data.AppContainer
import com.nordetix.pos.data.local.entity.Product
import com.nordetix.pos.data.local.entity.StockMovement

internal suspend fun PosAppViewModel.saveProductRecords(product: Product, existing: Product?, qty: Double, now: Long) {
    c.db.productDao().upsert(product)
    // A new product saved with zero qty, or an existing one whose quantity is unchanged, logs no
    // movement.
    if (existing == null && qty != 0.0) {
        c.db.stockMovementDao().insert(
            StockMovement(
                id = AppContainer.uuid(),
                productId = product.id,
                changeQty = qty,
                reason = "restock",
                createdBy = session.userId ?: "",
                createdAt = now,
                storeId = product.storeId,
            ),
        )
    } else if (existing != null && qty != existing.quantity) {
        // Signed change from the stored quantity, e.g. stored 10 and qty 7 logs -3.
        val delta = qty - existing.quantity
        c.db.stockMovementDao().insert(
            StockMovement(
                id = AppContainer.uuid(),
                productId = product.id,
                changeQty = delta,
                reason = "adjustment",
                createdBy = session.userId ?: "",
                createdAt = now,
                storeId = product.storeId,
            ),
        )
    }
}
