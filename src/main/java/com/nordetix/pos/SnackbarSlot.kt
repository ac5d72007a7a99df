/*
 * Wraps a SnackbarHost so snackbars queued on the given SnackbarHostState appear wherever this
 * slot is composed.
 */
package com.nordetix.pos

import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable

class SnackbarSlot(private val snack: SnackbarHostState) {

    @Composable
    fun Content() {
        SnackbarHost(hostState = snack)
    }
}
