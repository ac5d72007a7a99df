package com.nordetix.pos.data.local.entity

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * Venta (cabecera). Offline-first: el cliente genera el id y lo persiste localmente.
 * `isSynced = false` marca la venta como pendiente de sincronizar.
 */
@Entity(tableName = "sales")
data class Sale(
    @PrimaryKey val id: String,
    val storeId: String,
    val cashierId: String,
    val cashierName: String = "",
    val total: Double,
    val paymentMethod: String = "cash",
    val clientId: String? = null,
    @ColumnInfo(name = "saleDate") val createdAt: Long,
    val isSynced: Boolean = false,
    // ── Pagos ────────────────────────────────────────────────────────────────
    /** Monto realmente recibido del cliente. */
    val amountPaid: Double = 0.0,
    /** Vuelto entregado al cliente. */
    val changeGiven: Double = 0.0
)
