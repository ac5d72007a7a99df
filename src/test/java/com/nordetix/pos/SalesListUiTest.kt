package com.nordetix.pos

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.nordetix.pos.stubs.SupabaseStub
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** My Sales from Home: today's sales under TODAY, each opening its receipt. */
@RunWith(RobolectricTestRunner::class)
class SalesListUiTest {
    init {
        SupabaseStub.start()
        forgetViewModelFactory()
    }

    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    @Test
    fun twoSalesListUnderTodayAndOpenTheirReceipts() {
        val vm = compose.activity.vm
        compose.runOnUiThread { vm.register("Corner Shop", "Ann Owner", uniqueEmail(), uniqueMobile(), "secret1") }
        settle { vm.loggedIn.value }
        compose.runOnUiThread { vm.saveProduct(null, "Tea", "", "", "", 2.0, 1.0, 10.0, 2.0, false) }
        settle { vm.products.value.isNotEmpty() }
        for (quantity in listOf(1.0, 3.0)) {
            var saleId: String? = null
            compose.runOnUiThread { vm.addToCart(vm.products.value.single(), quantity); vm.checkout("cash") { saleId = it } }
            settle { saleId != null }
        }
        compose.runOnUiThread { vm.toast.value = null }
        compose.onNodeWithText("My Sales").performClick()
        compose.waitUntil(10_000) { compose.onAllNodesWithText("$6.00").fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("TODAY").assertExists()
        assertEquals(2, compose.onAllNodesWithText("CASH").fetchSemanticsNodes().size)
        compose.onNodeWithText("$6.00").performClick()
        compose.waitUntil(10_000) { compose.onAllNodesWithText("Done").fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("3 × $2.00").assertExists()
    }
}
