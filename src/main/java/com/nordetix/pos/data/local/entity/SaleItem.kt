package com.nordetix.pos.data.local.entity

import androidx.room.Entity
import androidx.room.ForeignKey
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * Insert the Sale before its items, since each saleId must match an existing Sale id. Deleting a
 * Sale also deletes its items, and the saleId index serves that lookup.
 */
@Entity(
    tableName = "sale_items",
    foreignKeys = [ForeignKey(
        entity = Sale::class,
        parentColumns = ["id"],
        childColumns = ["saleId"],
        onDelete = ForeignKey.CASCADE
    )],
    indices = [Index("saleId")]
)
data class SaleItem(
    @PrimaryKey val id: String,
    val saleId: String,
    val productId: String,
    val productName: String = "",
    val quantity: Double,
    val unitPrice: Double,
    val subtotal: Double,
    // VAT -- desglose al momento de la venta
    val vatAmount: Double = 0.0,
    val vatRate: Double = 0.0,
    val taxCodeId: String? = null,
    // true = precio final incluye IVA; false = el IVA se suma encima del precio neto.
    val vatInclusive: Boolean = true
)
