/*
 * Launches MainActivity through mainActivityRule and checks that a fresh start shows the sign-in
 * screen with its email field. Each node is scrolled into view first, so assertIsDisplayed still
 * holds on a short screen.
 */
package com.nordetix.pos

import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.performScrollTo
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @get:Rule
    val compose = mainActivityRule()

    @Test
    fun startsOnTheSignInScreen() {
        compose.onNodeWithText("Sign In").performScrollTo().assertIsDisplayed()
        compose.onNodeWithText("Email Address").performScrollTo().assertIsDisplayed()
    }
}
