/*
 * Room calls these paired functions to write and read the enum columns of the entities registered
 * in AppDatabase.
 */
package com.nordetix.pos.data.local

import androidx.room.TypeConverter
import com.nordetix.pos.data.local.entity.StockType
import com.nordetix.pos.data.local.entity.UserRole

/**
 * Stores enums as lowercase strings (unit/weight, admin/cashier).
 * Parsing is case-insensitive.
 */
class Converters {
    @TypeConverter
    fun fromStockType(value: StockType): String = value.name.lowercase()

    /**
     * Any other text, including unknown values, falls back to UNIT, so reading never throws.
     */
    @TypeConverter
    fun toStockType(value: String): StockType =
        if (value.equals("weight", ignoreCase = true)) StockType.WEIGHT else StockType.UNIT

    @TypeConverter
    fun fromRole(value: UserRole): String = value.name.lowercase()

    /**
     * For example, "Admin" maps to ADMIN, while "manager" or an empty value maps to CASHIER.
     */
    @TypeConverter
    fun toRole(value: String): UserRole =
        if (value.equals("admin", ignoreCase = true)) UserRole.ADMIN else UserRole.CASHIER
}
