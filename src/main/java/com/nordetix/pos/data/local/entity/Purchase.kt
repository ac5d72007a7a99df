/*
 * Room row in the "purchases" table recording one product bought for a store, with quantity, cost
 * price and author; new rows start unsynced.
 */
package com.nordetix.pos.data.local.entity

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * updatedAt defaults to createdAt, so createdAt 1000 gives updatedAt 1000 until changed.
 */
@Entity(tableName = "purchases")
data class Purchase(
    @PrimaryKey val id: String,
    val storeId: String,
    val productId: String,
    val productName: String,
    val quantity: Double,
    val costPrice: Double,
    val supplier: String = "",
    val note: String = "",
    val createdBy: String,  // userId
    val createdAt: Long,
    val updatedAt: Long = createdAt,
    val isSynced: Boolean = false
)
