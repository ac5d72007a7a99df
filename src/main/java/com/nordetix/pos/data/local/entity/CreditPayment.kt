/*
 * Room row recording a payment by a credit client.
 */
package com.nordetix.pos.data.local.entity

import androidx.room.Entity
import androidx.room.ForeignKey
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * clientId must match an existing credit_clients id, and deleting that client deletes its
 * payments; storeId and clientId are indexed for the DAO lookups.
 */
@Entity(
    tableName = "credit_payments",
    foreignKeys = [ForeignKey(
        entity = CreditClient::class,
        parentColumns = ["id"],
        childColumns = ["clientId"],
        onDelete = ForeignKey.CASCADE
    )],
    indices = [Index("storeId"), Index("clientId")]
)
data class CreditPayment(
    @PrimaryKey val id: String,
    val storeId: String,
    val clientId: String,
    val amount: Double,
    val createdAt: Long,
    val createdBy: String,
    val isSynced: Boolean = false
)
