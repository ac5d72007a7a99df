/*
 * Renders a text button that closes the permission rationale and then launches the
 * multiple-permission request for the current action.
 */
package com.nordetix.pos.ui.screens

import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

private class PrinterPermissionButton(
    private val permissionLauncher: ManagedActivityResultLauncher<Array<
            String>, Map<String, Boolean>
            >,
    private val rationaleOpen: MutableState<Boolean>,
    private val permissionAction: MutableState<String>,
) {
    @Composable
    private fun PrinterPermissionButton() {
        TextButton(
            onClick = {
                rationaleOpen.value = false
                permissionLauncher.launch(requiredPermissions(permissionAction.value))
            },
            content = { Text("Allow Bluetooth access") },
        )
    }
}
