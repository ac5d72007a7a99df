/*
 * Declares the Room database behind the local tables: eleven entity classes at schema version 6,
 * enum columns converted through Converters, and one abstract DAO getter per data area. Room's
 * generated subclass implements the getters, and every DAO from one built instance works on that
 * same database.
 */
package com.nordetix.pos.data.local

import androidx.room.Database
import androidx.room.RoomDatabase
import androidx.room.TypeConverters
import com.nordetix.pos.data.local.dao.CreditClientDao
import com.nordetix.pos.data.local.dao.CreditPaymentDao
import com.nordetix.pos.data.local.dao.ExpenseDao
import com.nordetix.pos.data.local.dao.ProductDao
import com.nordetix.pos.data.local.dao.ProductTaxCodeDao
import com.nordetix.pos.data.local.dao.ProfileDao
import com.nordetix.pos.data.local.dao.PurchaseDao
import com.nordetix.pos.data.local.dao.SaleDao
import com.nordetix.pos.data.local.dao.StockMovementDao
import com.nordetix.pos.data.local.dao.ZimraSettingsDao
import com.nordetix.pos.data.local.entity.CreditClient
import com.nordetix.pos.data.local.entity.CreditPayment
import com.nordetix.pos.data.local.entity.Expense
import com.nordetix.pos.data.local.entity.Product
import com.nordetix.pos.data.local.entity.ProductTaxCode
import com.nordetix.pos.data.local.entity.Profile
import com.nordetix.pos.data.local.entity.Purchase
import com.nordetix.pos.data.local.entity.Sale
import com.nordetix.pos.data.local.entity.SaleItem
import com.nordetix.pos.data.local.entity.StockMovement
import com.nordetix.pos.data.local.entity.ZimraSettings

/**
 * Changing any entity's columns requires raising version and adding a matching Migration after
 * MIGRATION_5_6. With exportSchema false, no schema JSON is written to check changes against.
 */
@Database(
    entities = [
        Product::class,
        ProductTaxCode::class,
        Sale::class,
        SaleItem::class,
        StockMovement::class,
        Profile::class,
        CreditClient::class,
        CreditPayment::class,
        Expense::class,
        Purchase::class,
        ZimraSettings::class,
    ],
    version = 6,
    exportSchema = false,
)
/**
 * Registered at database level, so every entity's StockType and UserRole fields are stored as
 * text.
 */
@TypeConverters(Converters::class)
abstract class AppDatabase : RoomDatabase() {
    /**
     * Room generates each getter's body, and the DAO it returns reads and writes this database
     * instance.
     */
    abstract fun productDao(): ProductDao
    abstract fun productTaxCodeDao(): ProductTaxCodeDao
    abstract fun saleDao(): SaleDao
    abstract fun stockMovementDao(): StockMovementDao
    abstract fun profileDao(): ProfileDao
    abstract fun creditClientDao(): CreditClientDao
    abstract fun creditPaymentDao(): CreditPaymentDao
    abstract fun expenseDao(): ExpenseDao
    abstract fun purchaseDao(): PurchaseDao
    abstract fun zimraSettingsDao(): ZimraSettingsDao
}
