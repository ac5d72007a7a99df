/*
 * Logs stock movements, inserted with replace-on-conflict and bulk-written with upsertAll. They
 * can be listed all at once, unsynced only, or per store newest first.
 */
package com.nordetix.pos.data.local.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.nordetix.pos.data.local.entity.StockMovement

@Dao
interface StockMovementDao {

    /**
     * A movement with an existing id replaces the old row.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insert(movement: StockMovement)

    @Query("SELECT * FROM stock_movements WHERE isSynced = 0")
    suspend fun unsynced(): List<StockMovement>

    /**
     * Returns every store's movements, unfiltered and unordered.
     */
    @Query("SELECT * FROM stock_movements")
    suspend fun all(): List<StockMovement>

    @Query("SELECT * FROM stock_movements WHERE storeId = :storeId ORDER BY createdAt DESC")
    suspend fun forStore(storeId: String): List<StockMovement>

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertAll(rows: List<StockMovement>)
}
