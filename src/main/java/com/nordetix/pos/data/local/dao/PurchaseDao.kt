/*
 * Keeps purchase rows per store and reads them newest first. Rows are written singly or in bulk
 * with replace-on-conflict, so an existing id is overwritten, and moved in bulk to another store
 * id.
 */
package com.nordetix.pos.data.local.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.nordetix.pos.data.local.entity.Purchase

@Dao
interface PurchaseDao {

    @Query("SELECT * FROM purchases WHERE storeId = :storeId ORDER BY createdAt DESC")
    suspend fun forStore(storeId: String): List<Purchase>

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insert(row: Purchase)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertAll(rows: List<Purchase>)

    @Query("UPDATE purchases SET storeId = :newStoreId WHERE storeId = :oldStoreId")
    suspend fun migrateStore(oldStoreId: String, newStoreId: String)
}
