/*
 * One row of tax settings per store, keyed by storeId.
 */
package com.nordetix.pos.data.local.entity

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * A new row starts disabled and unsynced, with prices treated as already including VAT.
 */
@Entity(tableName = "zimra_settings")
data class ZimraSettings(
    @PrimaryKey val storeId: String,
    val enabled: Boolean = false,
    val tinNumber: String = "",
    val vatNumber: String = "",
    val bpnNumber: String = "",
    val vatRate: Double = 15.5,
    val pricesIncludeVat: Boolean = true,
    val fdmsEnvironment: String = "Test",
    @androidx.room.ColumnInfo(defaultValue = "0") val isSynced: Boolean = false
)
