/*
 * Restocks a product with a caller-given cost, supplier and note: adds quantity to stock, logs a
 * purchase stock movement, records an unsynced Purchase with trimmed text, then updates the
 * product's cost if it changed.
 */
package com.nordetix.pos.ui

import com.nordetix.pos.data.AppContainer
import com.nordetix.pos.data.local.entity.Product
import com.nordetix.pos.data.local.entity.Purchase
import com.nordetix.pos.data.local.entity.StockMovement

internal suspend fun PosAppViewModel.restockWithDetails(
    product: Product,
    quantity: Double,
    now: Long,
    userId: String,
    storeId: String,
    costPrice: Double,
    supplier: String,
    note: String,
) {
    c.db.productDao().adjustQuantity(product.id, quantity, now)
    c.db.stockMovementDao().insert(StockMovement(AppContainer.uuid(), product.id, quantity, "purchase", userId, now, false, storeId))
    c.db.purchaseDao().insert(
        Purchase(
            id = AppContainer.uuid(),
            storeId = storeId,
            productId = product.id,
            productName = product.name,
            quantity = quantity,
            costPrice = costPrice,
            supplier = supplier.trim(),
            note = note.trim(),
            createdBy = userId,
            createdAt = now,
            updatedAt = now,
            isSynced = false,
        ),
    )
    // The Purchase always keeps the given cost, but the product is rewritten only when it differs,
    // e.g. a product at 4.00 restocked at 4.50 becomes 4.50.
    if (costPrice != product.costPrice) {
        c.db.productDao().updateCostPrice(product.id, costPrice, now)
    }
}
