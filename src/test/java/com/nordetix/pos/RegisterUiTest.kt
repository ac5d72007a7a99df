/*
 * Registers a shop through the UI. An invalid email first shows a validation message. The
 * corrected form then opens Home with the Clients and Sell tabs and the shop name. Sign out asks
 * for confirmation before returning to the sign-in screen. The type helper finds a field by its
 * placeholder, scrolls to it and types into it.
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

/** Registration through the sign-in screen, as a shop owner does it. */
@RunWith(RobolectricTestRunner::class)
class RegisterUiTest {
    @get:Rule
    val compose = mainActivityRule()

    /**
     * A field is found by its placeholder, which only matches while the field is empty. Once text
     * is typed, the field must be found by its content instead.
     */
    private fun type(placeholder: String, text: String) =
        compose.onNodeWithText(placeholder).performScrollTo().performTextInput(text)

    @Test
    fun registeringOpensHomeWithTheAdminTabsAndSignOutAsks() {
        compose.onNodeWithText("No account? Register").performScrollTo().performClick()
        type("you@example.com", "not-an-email")
        compose.onNodeWithText("Create Account").performScrollTo().performClick()
        compose.waitUntil(5_000) { compose.onAllNodesWithText("Enter a valid email", substring = true).fetchSemanticsNodes().isNotEmpty() }

        compose.onNodeWithText("not-an-email").performScrollTo().performTextInput(".shop@test.zw")
        type("My Shop", "Ann's Tuckshop")
        type("Your full name", "Ann Owner")
        // A fresh mobile number is used, since a number already held by another account is
        // refused.
        type("07XXXXXXXX", uniqueMobile())
        type("Min 6 characters", "secret1")
        compose.onNodeWithText("Create Account").performScrollTo().performClick()
        // Registration talks to the stub backend, so the test waits up to 10 seconds for the
        // Clients tab.
        compose.waitUntil(10_000) { compose.onAllNodesWithText("Clients", useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("Sell", useUnmergedTree = true).assertExists()
        compose.onNodeWithText("Ann's Tuckshop").assertExists()

        compose.onNodeWithText("Sign out").performClick()
        compose.onNodeWithText("Sign out?").assertExists()
        // With the dialog open, two nodes read "Sign out", and the second one is clicked as the
        // confirmation.
        compose.onAllNodesWithText("Sign out")[1].performClick()
        compose.onNodeWithText("No account? Register").assertExists()
    }
}
