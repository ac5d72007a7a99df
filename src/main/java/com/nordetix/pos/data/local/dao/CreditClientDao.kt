/*
 * Keeps each store's credit customers in Room. It offers a live list of active clients, one-shot
 * reads, replace-on-conflict writes, relative balance changes and moving all rows to another store
 * id.
 */
package com.nordetix.pos.data.local.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.nordetix.pos.data.local.entity.CreditClient
import kotlinx.coroutines.flow.Flow

@Dao
interface CreditClientDao {

    /**
     * Room emits a new list whenever credit_clients changes.
     */
    @Query("SELECT * FROM credit_clients WHERE storeId = :storeId AND isActive = 1 ORDER BY balance DESC, firstName ASC")
    fun observe(storeId: String): Flow<List<CreditClient>>

    /**
     * Unlike observe, this also returns inactive clients.
     */
    @Query("SELECT * FROM credit_clients WHERE storeId = :storeId")
    suspend fun allForStore(storeId: String): List<CreditClient>

    @Query("SELECT * FROM credit_clients WHERE id = :id LIMIT 1")
    suspend fun getById(id: String): CreditClient?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsert(client: CreditClient)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertAll(rows: List<CreditClient>)

    /**
     * Adds to the stored value in SQL, so a balance of 10.0 with delta -4.0 becomes 6.0; an
     * unknown id changes nothing.
     */
    @Query("UPDATE credit_clients SET balance = balance + :delta WHERE id = :id")
    suspend fun adjustBalance(id: String, delta: Double)

    @Query("UPDATE credit_clients SET storeId = :newStoreId WHERE storeId = :oldStoreId")
    suspend fun migrateStore(oldStoreId: String, newStoreId: String)
}
