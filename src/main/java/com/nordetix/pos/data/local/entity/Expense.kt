/*
 * Room row for one store expense; new rows start unsynced, with isSynced false.
 */
package com.nordetix.pos.data.local.entity

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "expenses")
data class Expense(
    @PrimaryKey val id: String,
    val storeId: String,
    val category: String,
    val amount: Double,
    val note: String,
    val createdAt: Long,
    val isSynced: Boolean = false
)
