package com.nordetix.pos.data.local

import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase

/** v1 → v2: adds VAT / ZIMRA columns and the new purchase + tax tables. */
val MIGRATION_1_2 = object : Migration(1, 2) {
    override fun migrate(db: SupportSQLiteDatabase) {
        // The column is nullable, so existing products need no default and keep NULL.
        db.execSQL("ALTER TABLE products ADD COLUMN taxCodeId TEXT")
        // NOT NULL columns added to existing rows need a DEFAULT. Old sale lines therefore carry 0
        // VAT amount and 0 rate.
        db.execSQL("ALTER TABLE sale_items ADD COLUMN vatAmount REAL NOT NULL DEFAULT 0")
        db.execSQL("ALTER TABLE sale_items ADD COLUMN vatRate REAL NOT NULL DEFAULT 0")
        db.execSQL("ALTER TABLE sale_items ADD COLUMN taxCodeId TEXT")
        // Room checks migrated tables against the entities when the database opens. Column names,
        // types, nullability and the primary key must match Purchase exactly.
        db.execSQL(
            "CREATE TABLE IF NOT EXISTS purchases (id TEXT NOT NULL, storeId TEXT NOT NULL, " +
                "productId TEXT NOT NULL, productName TEXT NOT NULL, quantity REAL NOT NULL, " +
                "costPrice REAL NOT NULL, supplier TEXT NOT NULL, note TEXT NOT NULL, " +
                "createdBy TEXT NOT NULL, createdAt INTEGER NOT NULL, updatedAt INTEGER NOT NULL, " +
                "isSynced INTEGER NOT NULL, PRIMARY KEY(id))"
        )
        // IF NOT EXISTS means an existing table of this name is left as it is.
        db.execSQL(
            "CREATE TABLE IF NOT EXISTS zimra_settings (storeId TEXT NOT NULL, enabled INTEGER NOT NULL, " +
                "tinNumber TEXT NOT NULL, vatNumber TEXT NOT NULL, bpnNumber TEXT NOT NULL, " +
                "vatRate REAL NOT NULL, pricesIncludeVat INTEGER NOT NULL, " +
                "fdmsEnvironment TEXT NOT NULL, isSynced INTEGER NOT NULL, PRIMARY KEY(storeId))"
        )
        db.execSQL(
            "CREATE TABLE IF NOT EXISTS product_tax_codes (id TEXT NOT NULL, storeId TEXT NOT NULL, " +
                "name TEXT NOT NULL, hsCode TEXT NOT NULL, vatCategory TEXT NOT NULL, " +
                "vatRate REAL NOT NULL, isSynced INTEGER NOT NULL, PRIMARY KEY(id))"
        )
    }
}

/** v2 → v3: adds the subscription timestamps (trial start + paid-until). */
val MIGRATION_2_3 = object : Migration(2, 3) {
    override fun migrate(db: SupportSQLiteDatabase) {
        // SQLite adds one column per statement, and a NOT NULL column needs a default.
        db.execSQL("ALTER TABLE profiles ADD COLUMN trialStartedAt INTEGER NOT NULL DEFAULT 0")
        // Existing profiles get 0 for both timestamps.
        db.execSQL("ALTER TABLE profiles ADD COLUMN subscriptionUntil INTEGER NOT NULL DEFAULT 0")
    }
}

/** v3 → v4: adds amount-tendered + change-given to the sale (payment breakdown). */
val MIGRATION_3_4 = object : Migration(3, 4) {
    override fun migrate(db: SupportSQLiteDatabase) {
        // Sales made before v4 read back 0 paid and 0 change.
        db.execSQL("ALTER TABLE sales ADD COLUMN amountPaid REAL NOT NULL DEFAULT 0")
        db.execSQL("ALTER TABLE sales ADD COLUMN changeGiven REAL NOT NULL DEFAULT 0")
    }
}

/** v4 → v5: records on each sale line whether its price was VAT-inclusive. */
val MIGRATION_4_5 = object : Migration(4, 5) {
    override fun migrate(db: SupportSQLiteDatabase) {
        // Existing lines are treated as VAT-inclusive.
        db.execSQL("ALTER TABLE sale_items ADD COLUMN vatInclusive INTEGER NOT NULL DEFAULT 1")
    }
}

/** v5 → v6: adds an email column to the cached profile. */
val MIGRATION_5_6 = object : Migration(5, 6) {
    override fun migrate(db: SupportSQLiteDatabase) {
        // The default lets existing profile rows satisfy NOT NULL.
        db.execSQL("ALTER TABLE profiles ADD COLUMN email TEXT NOT NULL DEFAULT ''")
    }
}
