/*
 * Registers an owner, who adds a cashier. The cashier then logs in on the activity's view model,
 * and the test checks that More offers no ZIMRA entry. The owner logs back in to rename the shop
 * and fill the ZIMRA form, whose Save stays disabled until all three number fields are filled.
 * Logins run on the UI thread, and settle waits for loggedIn before the screen is used.
 */
package com.nordetix.pos

import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** More: a cashier sees only Change Password and Log out; an admin's new shop name shows in the top bar, and the ZIMRA form checks its numbers. */
@RunWith(RobolectricTestRunner::class)
class SettingsUiTest {
    @get:Rule
    val compose = mainActivityRule()

    @Test
    fun cashierSettingsThenAdminZimraForm() {
        val ownerEmail = uniqueEmail()
        // This owner view model is separate from the activity's, and the later owner login uses
        // "secret1", the password registeredShop gives the account.
        val owner = registeredShop(ownerEmail)
        val cashierEmail = uniqueEmail()
        owner.addStaff("Cash Ier", cashierEmail, "0772222222", "secret2", false)
        // The cashier can only log in once the account exists online.
        settle { owner.toast.value == "Staff account created online" }

        val vm = compose.activity.vm
        compose.runOnUiThread { vm.login(cashierEmail, "secret2") }
        settle { vm.loggedIn.value }
        compose.onNodeWithText("Credit sales", useUnmergedTree = true).assertExists()
        compose.onNodeWithText("More", useUnmergedTree = true).performClick()
        compose.onNodeWithText("Change Password").assertExists()
        compose.onNodeWithText("Log out").assertExists()
        // A cashier's More screen has no ZIMRA entry.
        assertEquals(0, compose.onAllNodesWithText("ZIMRA").fetchSemanticsNodes().size)
        compose.onNodeWithText("Log out").performClick()

        compose.runOnUiThread { vm.login(ownerEmail, "secret1") }
        settle { vm.loggedIn.value }
        compose.onNodeWithText("More", useUnmergedTree = true).performClick()
        compose.onNodeWithText("Edit Shop Name").performScrollTo().performClick()
        // onNode needs exactly one editable field on screen, here the shop name editor.
        compose.onNode(hasSetTextAction()).performTextReplacement("Ann's Corner")
        compose.onNodeWithText("Save Shop Name").performClick()
        settle { vm.toast.value == "Shop name updated" }
        compose.onNodeWithText("Ann's Corner").assertExists()
        // The test waits for the toast to clear so its message does not sit over the ZIMRA row.
        compose.waitUntil(10_000) { vm.toast.value == null }
        compose.onNodeWithText("ZIMRA").performScrollTo().performClick()
        // Enabling ZIMRA leaves Save disabled until the number fields are filled.
        compose.onNode(isToggleable()).performClick()
        compose.onNodeWithText("Save ZIMRA Settings").performScrollTo().assertIsNotEnabled()
        // The three editable fields get 10, 9 and 5 digits. The first one comes back as tinNumber.
        listOf(0 to "1234567890", 1 to "123456789", 2 to "12345").forEach { (index, text) ->
            compose.onAllNodes(hasSetTextAction())[index].performTextReplacement(text)
        }
        compose.onNodeWithText("Save ZIMRA Settings").performScrollTo().assertIsEnabled().performClick()
        settle { vm.fiscalSettings.value?.enabled == true }
        assertEquals("1234567890", vm.fiscalSettings.value!!.tinNumber)
    }
}
