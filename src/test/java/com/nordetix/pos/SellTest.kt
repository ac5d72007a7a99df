/*
 * Checks selling through the view model: a two-product cash sale with change, refusals for
 * over-stock and for short cash, and VAT on net versus gross prices. sell and checkoutAndWait
 * return a sale id that loadReceipt turns into a receipt, and loadReceipt returns null for an
 * unknown id.
 */
package com.nordetix.pos

import com.nordetix.pos.data.local.entity.ZimraSettings
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SellTest {
    @Test
    fun cashSaleOfTwoProductsWithChange() {
        val vm = registeredShop()
        val bread = vm.addProduct("Bread", 1.5, 10.0)
        val milk = vm.addProduct("Milk", 2.0, 5.0)
        vm.addToCart(bread, 2.0)
        vm.addToCart(milk, 1.0)
        // 2 × 1.5 + 1 × 2.0 = 5.0, and 10.0 received gives 5.0 change.
        val receipt = runBlocking { vm.loadReceipt(vm.checkoutAndWait("cash", 10.0)) }!!
        assertEquals(listOf("Bread", "Milk"), receipt.lines.map { it.name }.sorted())
        assertEquals(5.0, receipt.total, 0.001)
        assertEquals(5.0, receipt.changeGiven, 0.001)
        assertEquals("Corner Shop", receipt.shopName)
        // Bread stock drops from 10 to 8 once the sale is stored.
        settle { vm.homeCount.value == 1 && vm.products.value.first { it.id == bread.id }.quantity == 8.0 }
        assertEquals(5.0, vm.homeCash.value, 0.001)
    }

    @Test
    fun overStockAndShortCashAreRefused() {
        val vm = registeredShop()
        val bread = vm.addProduct("Bread", 1.5, 3.0)
        vm.addToCart(bread, 4.0)
        // Four breads exceed the three in stock, and the refusal is shown at once, without
        // waiting.
        assertEquals("Not enough stock", vm.toast.value)
        vm.addToCart(bread, 2.0)
        vm.checkout("cash", 1.0)
        // Two breads cost 3.0, more than the 1.0 received, so the sale is refused and the cart
        // keeps its line.
        settle { vm.toast.value == "Amount received is short" }
        assertEquals(1, vm.cart.value.size)
    }

    @Test
    fun vatIsAddedOnNetPricesAndIncludedInGrossOnes() {
        val vm = registeredShop()
        val bread = vm.addProduct("Bread", 100.0, 10.0)
        val storeId = vm.session.storeId!!
        fun sellOneAt(pricesIncludeVat: Boolean): Pair<Double, Double> {
            // Each call saves fiscal settings with a 15.0 rate and waits until the view model sees
            // the new pricesIncludeVat before selling.
            vm.saveZimraSettings(ZimraSettings(storeId, true, "1", "2", "3", 15.0, pricesIncludeVat))
            settle { vm.fiscalSettings.value?.pricesIncludeVat == pricesIncludeVat }
            val receipt = runBlocking { vm.loadReceipt(vm.sell(bread, 1.0, "ecocash")) }!!
            return receipt.total to receipt.tax!!.vatBreakdown.single().vatAmount
        }
        // Net pricing adds VAT: 100 + 15% = 115, with VAT 15. Gross pricing keeps the total at
        // 100, and VAT is 100 − 100 / 1.15 = 13.043, compared as 13.04 by exact Pair equality.
        assertEquals(115.0 to 15.0, sellOneAt(pricesIncludeVat = false))
        assertEquals(100.0 to 13.04, sellOneAt(pricesIncludeVat = true))
        assertNull(runBlocking { vm.loadReceipt("no-such-sale") })
    }
}
