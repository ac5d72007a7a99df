/*
 * Stores payments made by credit clients and reads them newest first per store or per client.
 * Writes use replace-on-conflict, so a row with an existing id overwrites it, and rows can be
 * moved in bulk between store ids.
 */
package com.nordetix.pos.data.local.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.nordetix.pos.data.local.entity.CreditPayment

@Dao
interface CreditPaymentDao {

    @Query("SELECT * FROM credit_payments WHERE storeId = :storeId ORDER BY createdAt DESC")
    suspend fun allForStore(storeId: String): List<CreditPayment>

    @Query("SELECT * FROM credit_payments WHERE clientId = :clientId ORDER BY createdAt DESC")
    suspend fun forClient(clientId: String): List<CreditPayment>

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insert(payment: CreditPayment)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertAll(rows: List<CreditPayment>)

    /**
     * Every payment row carrying oldStoreId is relabelled; rows of other stores are untouched.
     */
    @Query("UPDATE credit_payments SET storeId = :newStoreId WHERE storeId = :oldStoreId")
    suspend fun migrateStore(oldStoreId: String, newStoreId: String)
}
