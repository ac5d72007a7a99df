/*
 * Checks stock handling through the view model. Adding, editing and restocking a product are each
 * logged as stock movements, and restocking also logs a purchase and sets the cost price.
 * Duplicate names are refused ignoring case. The starter catalog loads only into an empty catalog,
 * and the low-stock list picks up products at their threshold.
 */
package com.nordetix.pos

import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StockTest {
    @Test
    fun addEditAndRestockAreLoggedAsMovementsAndPurchases() {
        val vm = registeredShop()
        val rice = vm.addProduct("Rice", 4.0, 10.0)
        // Changing the quantity from 10 to 7 logs a movement of −3.
        vm.saveProduct(rice, "Rice", "", "", "", 4.0, 2.0, 7.0, 2.0, false)
        settle { vm.toast.value?.startsWith("Product saved") == true && vm.products.value.first().quantity == 7.0 }
        vm.restock(vm.products.value.first(), 5.0, 2.5, "Wholesaler", "Week 1")
        // Restocking 5 at 2.5 takes stock to 12 and replaces the cost price with 2.5.
        settle { vm.purchases.value.isNotEmpty() && vm.products.value.first().quantity == 12.0 }
        val restocked = vm.products.value.first()
        assertEquals(12.0, restocked.quantity, 0.0)
        assertEquals(2.5, restocked.costPrice, 0.0)
        assertEquals("Wholesaler", vm.purchases.value.single().supplier)
        val movements = runBlocking { vm.c.db.stockMovementDao().forStore(vm.session.storeId!!) }
        // The movements, sorted by time, are 10 (add), −3 (edit) and 5 (restock).
        assertEquals(listOf(10.0, -3.0, 5.0), movements.sortedBy { it.createdAt }.map { it.changeQty })

        // "rice" clashes with "Rice", so the name check ignores case.
        vm.saveProduct(null, "rice", "", "", "", 1.0, 0.5, 1.0, 0.0, false)
        settle { vm.toast.value == "A product with this name or barcode already exists" }
    }

    @Test
    fun starterCatalogLoadsOnceAndLowStockIsListed() {
        val vm = registeredShop()
        vm.loadStarterCatalog()
        // The starter catalog holds 15 products.
        settle { vm.products.value.size == 15 }
        vm.loadStarterCatalog()
        settle { vm.toast.value == "Starter products are only available for an empty catalog" }
        val low = runBlocking { vm.c.db.productDao().getLowStockProducts(vm.session.storeId!!) }
        // No starter product starts at or below its threshold.
        assertEquals(0, low.size)
        val bread = vm.products.value.first { it.name == "Bread" }
        // Bread is set to 5.0 with a threshold of 5.0, and a quantity equal to the threshold
        // already counts as low stock.
        vm.saveProduct(bread, "Bread", "", "", "", 1.5, 1.0, 5.0, 5.0, false)
        settle { vm.products.value.first { it.name == "Bread" }.quantity == 5.0 }
        assertEquals(listOf("Bread"), runBlocking { vm.c.db.productDao().getLowStockProducts(vm.session.storeId!!) }.map { it.name })
    }
}
