package com.nordetix.pos.data.local.entity

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * A single stock adjustment record.
 *
 * createdBy stores the userId of the user who made the change.
 */
@Entity(tableName = "stock_movements")
data class StockMovement(
    @PrimaryKey val id: String,
    @ColumnInfo(index = true) val productId: String,
    /** Signed quantity change. */
    val changeQty: Double,
    /** Short free-text reason for the change. */
    val reason: String,
    /** userId of the user who made the change. */
    val createdBy: String,
    val createdAt: Long,
    @ColumnInfo(defaultValue = "0") val isSynced: Boolean = false,
    val storeId: String = ""
)
