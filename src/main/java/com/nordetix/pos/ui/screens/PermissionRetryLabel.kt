/*
 * Shows a retry label whose text follows a shared flag: it offers app settings once permission is
 * permanently denied, otherwise another attempt.
 */
package com.nordetix.pos.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

private class PermissionRetryLabel(
    private val deniedPermanently: MutableState<Boolean>,
) {
    @Composable
    private fun RowScope.PermissionRetryLabel() {
        Text(if (deniedPermanently.value) "Open app settings" else "Try again")
    }
}
