/*
 * Defines the remote sync contract: upload products, upload a sale with its items, pull updated
 * products, and say whether product pushes are allowed.
 */
package com.nordetix.pos.sync

import com.nordetix.pos.data.local.entity.Product
import com.nordetix.pos.data.local.entity.Sale
import com.nordetix.pos.data.local.entity.SaleItem

interface SupabaseRemote {
    suspend fun upsertProducts(products: List<Product>)
    suspend fun upsertSale(sale: Sale, items: List<SaleItem>)
    suspend fun fetchUpdatedProducts(): List<Product>
    /**
     * Unlike the other members this is not suspend, so callers may check it outside a coroutine.
     */
    fun canPushProducts(): Boolean
}
