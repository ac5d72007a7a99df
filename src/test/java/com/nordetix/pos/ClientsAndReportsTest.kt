/*
 * Checks, through a registered shop's view model, that credit sales and payments move a client's
 * balance, and that sales, sale items and expenses add up. Each write is asynchronous, so settle
 * waits until the view model's flows show the new state before anything is read or asserted.
 */
package com.nordetix.pos

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ClientsAndReportsTest {
    @Test
    fun aClientChargedOnCreditAndPaidOwesTheDifference() {
        val vm = registeredShop()
        val soap = vm.addProduct("Soap", 3.0, 10.0)
        vm.addClient("Tendai", "Moyo", "0771111111")
        // The client id is only read once the list is non-empty, because addClient stores the
        // client asynchronously.
        settle { vm.clients.value.isNotEmpty() }
        vm.sell(soap, 4.0, "credit", clientId = vm.clients.value.single().id)
        // Four soaps at 3.0 each on credit leave the client owing 4 × 3.0 = 12.0.
        settle { vm.clients.value.single().balance == 12.0 }
        vm.receivePayment(vm.clients.value.single(), 0.0)
        vm.receivePayment(vm.clients.value.single(), 5.0)
        settle { vm.clients.value.single().balance == 7.0 }
        // Only one payment row exists, so the zero payment above leaves no record and only the 5.0
        // payment (12.0 − 5.0 = 7.0) is stored.
        assertEquals(1, kotlinx.coroutines.runBlocking { vm.c.db.creditPaymentDao().forClient(vm.clients.value.single().id) }.size)
        // The home credit figure is still 12.0 after the payment.
        settle { vm.homeCredit.value == 12.0 }
    }

    @Test
    fun salesExpensesAndItemsSoldAddUp() {
        val vm = registeredShop()
        val tea = vm.addProduct("Tea", 2.0, 20.0)
        // Each sale is 3 × 2.0 = 6.0, so the two sales total 12.0 and give two items of 6.0.
        repeat(2) { vm.sell(tea, 3.0) }
        vm.addExpense("Rent", 4.0, "March")
        settle { vm.expenses.value.size == 1 && vm.saleItems.value.size == 2 }
        assertEquals(12.0, vm.sales.value.sumOf { it.total }, 0.0)
        assertEquals(listOf(6.0, 6.0), vm.saleItems.value.map { it.subtotal })
        assertEquals(4.0, vm.expenses.value.single().amount, 0.0)
    }
}
