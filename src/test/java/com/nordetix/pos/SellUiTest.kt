/*
 * Sells as a cashier does through the Compose UI: search, select, add, raise the quantity, pay
 * cash, confirm SALE, read the receipt, then press Done to return to an empty cart.
 */
package com.nordetix.pos

import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Sell as a cashier does it: search, Add, PAY with cash, SALE, the receipt, Done. */
@RunWith(RobolectricTestRunner::class)
class SellUiTest {
    @get:Rule
    val compose = mainActivityRule()

    @Test
    fun searchAddPayAndSeeTheReceipt() {
        val vm = compose.activity.vm.registerShop()
        vm.addProduct("Bread", 1.5, 10.0)

        compose.onNodeWithText("Sell", useUnmergedTree = true).performClick()
        compose.onNodeWithText("Search product to add...").performTextInput("bre")
        compose.onNodeWithText("Bread").performClick()
        compose.onNodeWithText("Add").performClick()
        // Raising the quantity to 2 makes the PAY button read 2 × 1.50 = $3.00.
        compose.onNodeWithText("+").performClick()
        compose.onNodeWithText("PAY $3.00").performClick()
        // The amount field is found by its "0.00" placeholder. Typing 5 gives change of 5.00 −
        // 3.00 = 2.00.
        compose.onNodeWithText("0.00").performTextInput("5")
        compose.onNodeWithText("Change $2.00").assertExists()
        compose.onNodeWithText("SALE").performClick()
        settle { compose.onAllNodesWithText("Done").fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("2 × $1.50").assertExists()
        compose.runOnUiThread { vm.toast.value = null } // the sale's snackbar would cover Done
        compose.onNodeWithText("Done").performScrollTo().performClick()
        // Done clears the cart.
        compose.onNodeWithText("Cart is empty").assertExists()
    }
}
