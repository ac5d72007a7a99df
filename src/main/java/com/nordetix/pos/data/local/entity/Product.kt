/*
 * Room entity for one row of the products table, where three properties use other column names:
 * name maps to searchName, quantity to quantityOnHand and lowStockThreshold to lowStockAlert.
 */
package com.nordetix.pos.data.local.entity

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * Callers must supply id, storeId, name, sku, price, stockType, quantity, lowStockThreshold and
 * updatedAt; sku may be null, and costPrice defaults to 0.0.
 */
@Entity(tableName = "products")
data class Product(
    @PrimaryKey val id: String,
    val storeId: String,
    @ColumnInfo(name = "searchName") val name: String,
    val sku: String?,
    val brand: String? = null,
    val category: String? = null,
    val price: Double,
    val costPrice: Double = 0.0,
    val stockType: StockType,
    @ColumnInfo(name = "quantityOnHand") val quantity: Double,
    @ColumnInfo(name = "lowStockAlert") val lowStockThreshold: Double,
    val updatedAt: Long,
    val isDeleted: Boolean = false,
    val isSynced: Boolean = false,
    val taxCodeId: String? = null,
    val isActive: Boolean = true,
    val barcode: String? = null,
    val trackInventory: Boolean = true
)
