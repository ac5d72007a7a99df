/*
 * Stores per-store product tax code rows. They are read for a whole store, written singly or in
 * bulk with replace-on-conflict, and relabelled from one store id to another.
 */
package com.nordetix.pos.data.local.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.nordetix.pos.data.local.entity.ProductTaxCode

@Dao
interface ProductTaxCodeDao {

    /**
     * Returns every row for the store, in no set order.
     */
    @Query("SELECT * FROM product_tax_codes WHERE storeId = :storeId")
    suspend fun forStore(storeId: String): List<ProductTaxCode>

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsert(row: ProductTaxCode)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertAll(rows: List<ProductTaxCode>)

    @Query("UPDATE product_tax_codes SET storeId = :newStoreId WHERE storeId = :oldStoreId")
    suspend fun migrateStore(oldStoreId: String, newStoreId: String)
}
