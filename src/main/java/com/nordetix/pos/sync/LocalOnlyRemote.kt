/*
 * Implements SupabaseRemote without any network work, so callers can run sync unchanged. Uploads
 * of products and sales return at once, fetches yield an empty list, and product pushes report as
 * not allowed.
 */
package com.nordetix.pos.sync

import com.nordetix.pos.data.local.entity.Product
import com.nordetix.pos.data.local.entity.Sale
import com.nordetix.pos.data.local.entity.SaleItem

class LocalOnlyRemote : SupabaseRemote {
    override suspend fun upsertProducts(products: List<Product>) = Unit
    override suspend fun upsertSale(sale: Sale, items: List<SaleItem>) = Unit
    override suspend fun fetchUpdatedProducts(): List<Product> = emptyList()

    override fun canPushProducts(): Boolean = false
}
