package com.nordetix.pos

import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.performScrollToIndex
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Home → Stock: Add Product through the editor, then Products and the Stock Level Warning list. */
@RunWith(RobolectricTestRunner::class)
class StockUiTest {
    @get:Rule
    val compose = mainActivityRule()

    @Test
    fun addAProductThenFindItInProductsAndWarnings() {
        val vm = compose.activity.vm.registerShop()
        compose.onNodeWithText("Stock").performClick()
        compose.onNodeWithText("Add Product").performClick()
        compose.onNodeWithText("New product").assertExists()
        // The editor's fields in order: name, SKU, category, price, cost, quantity, low stock.
        listOf(0 to "Bread", 3 to "1.50", 4 to "1.00", 5 to "3").forEach { (index, text) ->
            compose.onAllNodes(androidx.compose.ui.test.hasSetTextAction())[index].performTextReplacement(text)
        }
        // The editor is taller than the default test screen: press Save through its click action.
        compose.onNodeWithText("Save").performSemanticsAction(SemanticsActions.OnClick)
        settle { vm.products.value.any { it.name == "Bread" } }
        compose.onNodeWithText("Products").performClick()
        compose.onNodeWithText("Bread").assertExists()
        compose.onNodeWithText("Edit").assertExists()
        compose.onNodeWithText("‹ Back").performClick()
        compose.onNode(hasScrollToIndexAction()).performScrollToIndex(3)
        compose.onNodeWithText("1", useUnmergedTree = true).assertExists()
        compose.onNodeWithText("Stock Level Warning").performClick()
        compose.onNodeWithText("LOW").assertExists()
        assertEquals(3.0, vm.products.value.single().quantity, 0.0)
    }
}
