/*
 * Holds each store's products. adjustQuantity and updateCostPrice bump updatedAt and clear
 * isSynced, and getUnsyncedProducts returns those rows for upload. markSynced flags a row only if
 * it has not changed since, and incoming rows pass through upsertIfNotOlder.
 */
package com.nordetix.pos.data.local.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Transaction
import com.nordetix.pos.data.local.entity.Product
import kotlinx.coroutines.flow.Flow

@Dao
interface ProductDao {

    /**
     * Room emits a fresh list each time the products table changes; inactive products are hidden.
     */
    @Query("SELECT * FROM products WHERE storeId = :storeId AND isActive = 1 ORDER BY searchName ASC")
    fun observeProducts(storeId: String): Flow<List<Product>>

    @Query("SELECT * FROM products WHERE storeId = :storeId AND isActive = 1 ORDER BY searchName ASC")
    suspend fun allForStore(storeId: String): List<Product>

    @Query("SELECT * FROM products WHERE id = :id LIMIT 1")
    suspend fun getById(id: String): Product?

    @Query("""
        SELECT * FROM products
        WHERE storeId = :storeId AND isActive = 1
        AND (searchName LIKE :q OR barcode LIKE :q OR sku LIKE :q)
        ORDER BY searchName ASC
    """)
    /**
     * q is a LIKE pattern used as given: "%tea%" matches any name, barcode or sku containing tea,
     * while "tea" needs an exact, ASCII case-insensitive match.
     */
    suspend fun search(storeId: String, q: String): List<Product>

    /**
     * The comparison is inclusive: 5 on hand with lowStockAlert 5 counts as low stock.
     */
    @Query("SELECT * FROM products WHERE storeId = :storeId AND isActive = 1 AND trackInventory = 1 AND quantityOnHand <= lowStockAlert")
    suspend fun getLowStockProducts(storeId: String): List<Product>

    @Query("SELECT * FROM products WHERE isSynced = 0")
    suspend fun getUnsyncedProducts(): List<Product>

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsert(product: Product)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertAll(products: List<Product>)

    /**
     * The sum is done in SQL, so 10 on hand with delta -3 becomes 7.
     */
    @Query("UPDATE products SET quantityOnHand = quantityOnHand + :delta, updatedAt = :timestamp, isSynced = 0 WHERE id = :productId")
    suspend fun adjustQuantity(productId: String, delta: Double, timestamp: Long)

    @Query("UPDATE products SET costPrice = :costPrice, updatedAt = :timestamp, isSynced = 0 WHERE id = :productId")
    suspend fun updateCostPrice(productId: String, costPrice: Double, timestamp: Long)

    /**
     * A row replaces the local one only when that is not newer. The check and the write share one
     * transaction, so an edit saved in between is kept.
     */
    @Transaction
    suspend fun upsertIfNotOlder(products: List<Product>) =
        upsertAll(products.filter { (getById(it.id)?.updatedAt ?: 0L) <= it.updatedAt })

    /**
     * Matching updatedAt as well means a product edited after being read for upload stays unsynced
     * and is sent again.
     */
    @Query("UPDATE products SET isSynced = 1 WHERE id = :productId AND updatedAt = :updatedAt")
    suspend fun markSynced(productId: String, updatedAt: Long)

    @Query("UPDATE products SET storeId = :newStoreId WHERE storeId = :oldStoreId")
    suspend fun migrateStore(oldStoreId: String, newStoreId: String)
}
