/*
 * Room row for a credit customer. New clients start with a zero balance and active, so they appear
 * in the live list.
 */
package com.nordetix.pos.data.local.entity

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "credit_clients")
data class CreditClient(
    @PrimaryKey val id: String,
    val storeId: String,
    val firstName: String,
    val lastName: String,
    val phone: String,
    val balance: Double = 0.0,
    val isActive: Boolean = true
)
