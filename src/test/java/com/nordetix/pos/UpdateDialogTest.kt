/*
 * Seeds a forced update row into the stubbed app_updates table before each test, then checks that
 * the update dialog offers installing but no "Later" option.
 */
package com.nordetix.pos

import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import com.nordetix.pos.stubs.SupabaseStub
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class UpdateDialogTest {
    private val update = JSONObject().put("version_code", 2).put("version_name", "1.1.0").put("title", "Update required")
        .put("message", "Fixes receipts.").put("apk_url", "https://updates.invalid/pos.apk").put("forced", true)

    @get:Rule
    val compose = mainActivityRule()

    init {
        // JUnit builds a new instance for each test, so the row is added before the rule's
        // activity runs that test.
        SupabaseStub.rows("app_updates").add(update)
    }

    @After
    fun removeUpdate() {
        // Removes the same instance so later tests see no pending update.
        SupabaseStub.rows("app_updates").remove(update)
    }

    @Test
    fun aForcedUpdateShowsWithoutLater() {
        // Polls for up to 10,000 ms until the dialog title appears.
        compose.waitUntil(10_000) { compose.onAllNodesWithText("Update required").fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("Download & install").assertExists()
        // An empty node list shows that the forced dialog cannot be dismissed.
        assertTrue(compose.onAllNodesWithText("Later").fetchSemanticsNodes().isEmpty())
    }
}
