/*
 * Room entity for one row of the profiles table; fullName maps to the firstName column and mobile
 * to mobileNumber.
 */
package com.nordetix.pos.data.local.entity

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * Only id, fullName, role and storeId lack defaults; fullName may be null, and trialStartedAt and
 * subscriptionUntil default to 0.
 */
@Entity(tableName = "profiles")
data class Profile(
    @PrimaryKey val id: String,
    @ColumnInfo(name = "firstName") val fullName: String?,
    @ColumnInfo(name = "mobileNumber") val mobile: String = "",
    val passwordHash: String = "", 
    val shopName: String = "Demo Store",
    val role: UserRole,
    val storeId: String,
    val isActive: Boolean = true,
    
    // Subscription fields
    val trialStartedAt: Long = 0,
    val subscriptionUntil: Long = 0,
    
    val email: String = ""
)
