package com.nordetix.pos

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.performScrollTo
import com.nordetix.pos.stubs.SupabaseStub
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    init {
        SupabaseStub.start()
        forgetViewModelFactory()
    }

    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    @Test
    fun startsOnTheSignInScreen() {
        compose.onNodeWithText("Sign In").performScrollTo().assertIsDisplayed()
        compose.onNodeWithText("Email Address").performScrollTo().assertIsDisplayed()
    }
}
