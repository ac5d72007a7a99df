/*
 * Room entity for one row of the product_tax_codes table, keyed by id.
 */
package com.nordetix.pos.data.local.entity

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * Only isSynced has a default, false; all other fields must be supplied.
 */
@Entity(tableName = "product_tax_codes")
data class ProductTaxCode(
    @PrimaryKey val id: String,
    val storeId: String,
    val name: String,
    val hsCode: String,
    val vatCategory: String,
    val vatRate: Double,
    val isSynced: Boolean = false
)
