package com.nordetix.pos.data

import androidx.room.withTransaction
import com.nordetix.pos.data.local.AppDatabase
import com.nordetix.pos.data.local.StoreSnapshot
import com.nordetix.pos.data.local.entity.CreditClient
import com.nordetix.pos.data.local.entity.CreditPayment
import com.nordetix.pos.data.local.entity.Expense
import com.nordetix.pos.data.local.entity.Product
import com.nordetix.pos.data.local.entity.ProductTaxCode
import com.nordetix.pos.data.local.entity.Profile
import com.nordetix.pos.data.local.entity.Purchase
import com.nordetix.pos.data.local.entity.Sale
import com.nordetix.pos.data.local.entity.SaleItem
import com.nordetix.pos.data.local.entity.StockMovement
import com.nordetix.pos.data.local.entity.ZimraSettings
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * The store's cloud copy (Supabase table store_backups, one row per store holding a
 * StoreSnapshot). restoreAndPublish brings the rows this device lacks into Room, then publishes
 * the local rows as the new cloud copy, so another device signing in to the shop gets them.
 */
class StoreCloudBackup(private val db: AppDatabase) {
    private val remote = SupabaseAuthRemote()

    suspend fun restoreAndPublish(profile: Profile, token: String) = withContext(Dispatchers.IO) {
        val storeId = profile.storeId
        val rows = remote.requestJson("rest/v1/store_backups?store_id=eq.$storeId&select=data", "GET", token, null) as JSONArray
        rows.optJSONObject(0)?.optJSONObject("data")?.let { restore(storeId, decode(it)) }
        val body = JSONObject().put("store_id", storeId).put("data", encode(snapshot(storeId)))
            .put("updated_at", System.currentTimeMillis())
        remote.requestJson("rest/v1/store_backups?on_conflict=store_id", "POST", token, body, "resolution=merge-duplicates")
    }

    private suspend fun snapshot(storeId: String): StoreSnapshot {
        val sales = db.saleDao().salesForStore(storeId)
        return StoreSnapshot(
            products = db.productDao().allForStore(storeId),
            sales = sales,
            saleItems = if (sales.isEmpty()) emptyList() else db.saleDao().itemsForSales(sales.map { it.id }),
            stockMovements = db.stockMovementDao().forStore(storeId),
            creditClients = db.creditClientDao().allForStore(storeId),
            creditPayments = db.creditPaymentDao().allForStore(storeId),
            expenses = db.expenseDao().forStore(storeId),
            purchases = db.purchaseDao().forStore(storeId),
            zimraSettings = listOfNotNull(db.zimraSettingsDao().get(storeId)),
            productTaxCodes = db.productTaxCodeDao().forStore(storeId),
        )
    }

    /**
     * Adds the cloud rows missing here; a product also replaces an older local copy. Rows that
     * exist here stay as they are (balances and stock move on this device).
     */
    private suspend fun restore(storeId: String, cloud: StoreSnapshot) = db.withTransaction {
        val local = snapshot(storeId)
        fun <T> missing(rows: List<T>, have: List<T>, key: (T) -> String) =
            have.map(key).toSet().let { ids -> rows.filter { key(it) !in ids } }
        db.productDao().upsertAll(cloud.products.filter { p -> local.products.none { it.id == p.id && it.updatedAt >= p.updatedAt } })
        db.saleDao().upsertSales(missing(cloud.sales, local.sales) { it.id })
        db.saleDao().upsertAllItems(missing(cloud.saleItems, local.saleItems) { it.id })
        db.stockMovementDao().upsertAll(missing(cloud.stockMovements, local.stockMovements) { it.id })
        db.creditClientDao().upsertAll(missing(cloud.creditClients, local.creditClients) { it.id })
        db.creditPaymentDao().upsertAll(missing(cloud.creditPayments, local.creditPayments) { it.id })
        db.expenseDao().upsertAll(missing(cloud.expenses, local.expenses) { it.id })
        db.purchaseDao().upsertAll(missing(cloud.purchases, local.purchases) { it.id })
        db.zimraSettingsDao().upsertAll(missing(cloud.zimraSettings, local.zimraSettings) { it.storeId })
        db.productTaxCodeDao().upsertAll(missing(cloud.productTaxCodes, local.productTaxCodes) { it.id })
    }

    private fun encode(snapshot: StoreSnapshot) = JSONObject().apply {
        fun put(key: String, rows: List<Any>) = put(key, JSONArray(rows.map(RowJson::write)))
        put("products", snapshot.products)
        put("sales", snapshot.sales)
        put("saleItems", snapshot.saleItems)
        put("stockMovements", snapshot.stockMovements)
        put("creditClients", snapshot.creditClients)
        put("creditPayments", snapshot.creditPayments)
        put("expenses", snapshot.expenses)
        put("purchases", snapshot.purchases)
        put("zimraSettings", snapshot.zimraSettings)
        put("productTaxCodes", snapshot.productTaxCodes)
    }

    private fun decode(json: JSONObject): StoreSnapshot {
        fun <T> rows(key: String, type: Class<T>): List<T> = json.optJSONArray(key)?.let { array ->
            (0 until array.length()).map { RowJson.read(type, array.getJSONObject(it)) }
        }.orEmpty()
        return StoreSnapshot(
            products = rows("products", Product::class.java),
            sales = rows("sales", Sale::class.java),
            saleItems = rows("saleItems", SaleItem::class.java),
            stockMovements = rows("stockMovements", StockMovement::class.java),
            creditClients = rows("creditClients", CreditClient::class.java),
            creditPayments = rows("creditPayments", CreditPayment::class.java),
            expenses = rows("expenses", Expense::class.java),
            purchases = rows("purchases", Purchase::class.java),
            zimraSettings = rows("zimraSettings", ZimraSettings::class.java),
            productTaxCodes = rows("productTaxCodes", ProductTaxCode::class.java),
        )
    }
}
