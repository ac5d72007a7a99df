package com.nordetix.pos.sync

import com.nordetix.pos.data.RowJson
import com.nordetix.pos.data.SessionStore
import com.nordetix.pos.data.SupabaseAuthRemote
import com.nordetix.pos.data.local.entity.Product
import com.nordetix.pos.data.local.entity.Sale
import com.nordetix.pos.data.local.entity.SaleItem
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray

/** Writes the store's products and sales to Supabase's tables and reads its products back. */
class SupabaseRestRemote(private val session: SessionStore) : SupabaseRemote {
    private val remote = SupabaseAuthRemote()

    private fun token() = session.accessToken ?: error("Sign in to sync with the cloud.")

    private fun upsert(table: String, rows: List<Any>) {
        if (rows.isEmpty()) return
        remote.requestJson("rest/v1/$table?on_conflict=id", "POST", token(), JSONArray(rows.map(RowJson::write)), "resolution=merge-duplicates")
    }

    override suspend fun upsertProducts(products: List<Product>) = withContext(Dispatchers.IO) { upsert("products", products) }

    override suspend fun upsertSale(sale: Sale, items: List<SaleItem>) = withContext(Dispatchers.IO) {
        upsert("sales", listOf(sale))
        upsert("sale_items", items)
    }

    override suspend fun fetchUpdatedProducts(): List<Product> = withContext(Dispatchers.IO) {
        val storeId = session.storeId ?: return@withContext emptyList()
        val rows = remote.requestJson("rest/v1/products?storeId=eq.$storeId&select=*", "GET", token(), null) as JSONArray
        (0 until rows.length()).map { RowJson.read(Product::class.java, rows.getJSONObject(it)).copy(isSynced = true) }
    }

    /** Only an admin's signed-in session may change the store's catalog in the cloud. */
    override fun canPushProducts(): Boolean = session.isAdmin && session.accessToken != null
}
