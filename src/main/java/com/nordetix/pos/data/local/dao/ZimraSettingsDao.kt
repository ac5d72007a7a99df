/*
 * Reads a store's ZimraSettings row, writes rows with replace-on-conflict, and moves settings from
 * one store id to another.
 */
package com.nordetix.pos.data.local.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.nordetix.pos.data.local.entity.ZimraSettings

@Dao
interface ZimraSettingsDao {

    /**
     * If several rows share a storeId, only the first found is returned; the result is null when
     * the store has none.
     */
    @Query("SELECT * FROM zimra_settings WHERE storeId = :storeId LIMIT 1")
    suspend fun get(storeId: String): ZimraSettings?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsert(row: ZimraSettings)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertAll(rows: List<ZimraSettings>)

    /** The moved row replaces one the new store already has, as the shop's own settings. */
    @Query("UPDATE OR REPLACE zimra_settings SET storeId = :newStoreId WHERE storeId = :oldStoreId")
    suspend fun migrateStore(oldStoreId: String, newStoreId: String)
}
