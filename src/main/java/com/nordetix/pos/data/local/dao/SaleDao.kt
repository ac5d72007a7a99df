/*
 * Records sales and their line items. insertSale and insertItems are plain inserts, so a repeated
 * id fails, while upsertSales and upsertAllItems overwrite existing rows. Unsynced sales are
 * listed and counted for upload, then flagged one by one with markSynced or all at once per store.
 */
package com.nordetix.pos.data.local.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.nordetix.pos.data.local.entity.Sale
import com.nordetix.pos.data.local.entity.SaleItem

@Dao
interface SaleDao {

    @Insert
    suspend fun insertSale(sale: Sale)

    @Insert
    suspend fun insertItems(items: List<SaleItem>)

    @Query("SELECT * FROM sales WHERE isSynced = 0")
    suspend fun getUnsyncedSales(): List<Sale>

    @Query("UPDATE sales SET isSynced = 1 WHERE id = :saleId")
    suspend fun markSynced(saleId: String)

    @Query("SELECT COUNT(*) FROM sales WHERE isSynced = 0")
    suspend fun unsyncedCount(): Int

    @Query("SELECT * FROM sales WHERE storeId = :storeId ORDER BY saleDate DESC")
    suspend fun salesForStore(storeId: String): List<Sale>

    /**
     * BETWEEN includes both bounds, which are in the same unit as saleDate.
     */
    @Query("SELECT * FROM sales WHERE storeId = :storeId AND saleDate BETWEEN :from AND :to ORDER BY saleDate DESC")
    suspend fun salesInRange(storeId: String, from: Long, to: Long): List<Sale>

    @Query("SELECT * FROM sale_items WHERE saleId = :saleId")
    suspend fun getItemsForSale(saleId: String): List<SaleItem>

    @Query("SELECT * FROM sales WHERE id = :saleId LIMIT 1")
    suspend fun getSale(saleId: String): Sale?

    @Query("SELECT * FROM sales WHERE cashierId = :cashierId AND storeId = :storeId ORDER BY saleDate DESC")
    suspend fun salesForCashier(storeId: String, cashierId: String): List<Sale>

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertSales(rows: List<Sale>)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertAllItems(rows: List<SaleItem>)

    /**
     * Fetches the items of many sales in one query; an empty list returns nothing.
     */
    @Query("SELECT * FROM sale_items WHERE saleId IN (:saleIds)")
    suspend fun itemsForSales(saleIds: List<String>): List<SaleItem>

    @Query("UPDATE sales SET storeId = :newStoreId WHERE storeId = :oldStoreId")
    suspend fun migrateStore(oldStoreId: String, newStoreId: String)

    /**
     * Flags every sale of the store as synced, whether or not each one was uploaded with
     * markSynced.
     */
    @Query("UPDATE sales SET isSynced = 1 WHERE storeId = :storeId")
    suspend fun markStoreBackedUp(storeId: String)
}
