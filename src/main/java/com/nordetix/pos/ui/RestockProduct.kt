/*
 * Adds delta to a product's stock, logs a purchase stock movement and records a Purchase at the
 * product's current cost, with blank supplier and note. All three writes share one timestamp, user
 * and store, and the new rows start unsynced.
 */
package com.nordetix.pos.ui

import com.nordetix.pos.data.AppContainer
import com.nordetix.pos.data.local.entity.Product
import com.nordetix.pos.data.local.entity.Purchase
import com.nordetix.pos.data.local.entity.StockMovement

internal suspend fun PosAppViewModel.restockProduct(product: Product, delta: Double, now: Long, userId: String, storeId: String) {
    c.db.productDao().adjustQuantity(product.id, delta, now)
    // Built positionally, so the argument order must match StockMovement's constructor.
    c.db.stockMovementDao().insert(StockMovement(AppContainer.uuid(), product.id, delta, "purchase", userId, now, false, storeId))
    c.db.purchaseDao().insert(
        Purchase(
            id = AppContainer.uuid(),
            storeId = storeId,
            productId = product.id,
            productName = product.name,
            quantity = delta,
            costPrice = product.costPrice,
            supplier = "",
            note = "",
            createdBy = userId,
            createdAt = now,
            updatedAt = now,
            isSynced = false,
        ),
    )
}
