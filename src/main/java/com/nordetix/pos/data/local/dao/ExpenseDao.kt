/*
 * Keeps store expenses in Room and reads them newest first, either in full or for a time window.
 * Writes use replace-on-conflict, and rows can be relabelled in bulk from one store id to another.
 */
package com.nordetix.pos.data.local.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.nordetix.pos.data.local.entity.Expense

@Dao
interface ExpenseDao {

    @Query("SELECT * FROM expenses WHERE storeId = :storeId ORDER BY createdAt DESC")
    suspend fun forStore(storeId: String): List<Expense>

    /**
     * BETWEEN includes both ends, so an expense whose createdAt equals from or to is returned.
     */
    @Query("SELECT * FROM expenses WHERE storeId = :storeId AND createdAt BETWEEN :from AND :to ORDER BY createdAt DESC")
    suspend fun inRange(storeId: String, from: Long, to: Long): List<Expense>

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insert(expense: Expense)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertAll(rows: List<Expense>)

    @Query("UPDATE expenses SET storeId = :newStoreId WHERE storeId = :oldStoreId")
    suspend fun migrateStore(oldStoreId: String, newStoreId: String)
}
