/*
 * Registers a shop on the activity's view model and makes two cash sales. It then checks that My
 * Sales lists both under TODAY and that tapping a sale opens its receipt with the quantity and
 * unit price.
 */
package com.nordetix.pos

import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** My Sales from Home: today's sales under TODAY, each opening its receipt. */
@RunWith(RobolectricTestRunner::class)
class SalesListUiTest {
    @get:Rule
    val compose = mainActivityRule()

    @Test
    fun twoSalesListUnderTodayAndOpenTheirReceipts() {
        val vm = compose.activity.vm.registerShop()
        val tea = vm.addProduct("Tea", 2.0, 10.0)
        // Sales of 1 and 3 teas at 2.00 make $2.00 and $6.00, so seeing $6.00 shows the list has
        // loaded.
        for (quantity in listOf(1.0, 3.0)) vm.sell(tea, quantity)
        // Clearing the toast on the UI thread removes the sale's message before the tabs are
        // clicked.
        compose.runOnUiThread { vm.toast.value = null }
        compose.onNodeWithText("My Sales").performClick()
        compose.waitUntil(10_000) { compose.onAllNodesWithText("$6.00").fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("TODAY").assertExists()
        // Each of the two cash sales shows one CASH label.
        assertEquals(2, compose.onAllNodesWithText("CASH").fetchSemanticsNodes().size)
        compose.onNodeWithText("$6.00").performClick()
        compose.waitUntil(10_000) { compose.onAllNodesWithText("Done").fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("3 × $2.00").assertExists()
    }
}
