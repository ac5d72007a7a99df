/*
 * Shows at most one modal dialog at a time, built from the state flow of a RemoteMessages manager,
 * with an update prompt taking precedence over an announcement. A check is started once per
 * manager instance when the host enters composition. Each dialog stays on screen for as long as
 * the manager's state still holds its item, so closing one relies on later or acknowledge changing
 * that state. The download button hands the update URL to an external activity and shows any
 * launch failure inside the same dialog.
 */
package com.nordetix.pos.ui.components

import android.content.Intent
import android.net.Uri
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.window.DialogProperties
import com.nordetix.pos.data.RemoteMessages

/**
 * Host that mounts the remote update & announcement dialogs for [manager].
 *
 * A forced update shows with no Later button and cannot be dismissed (no back, no outside
 * tap). A normal update can be postponed. An announcement is acknowledged on confirm
 * (or on dismiss if allowed).
 */
@Composable
fun RemoteMessageDialogs(manager: RemoteMessages) {
    // Every new emission triggers recomposition, and each dialog is derived only from the current
    // value.
    val state by manager.state.collectAsState()
    val context = LocalContext.current
    // The error message is remembered across recompositions and appended to the update text, where
    // null renders as nothing.
    var openErr by remember { mutableStateOf<String?>(null) }

    // Fire a single check whenever this composable enters composition or the manager changes.
    LaunchedEffect(manager) { manager.checkOnce() }

    // When update is non-null, let returns Unit, so the elvis branch is skipped. If both an update
    // and an announcement are present, only the update dialog appears.
    state.update?.let { update ->
        AlertDialog(
            onDismissRequest = {
                if (!update.forced) manager.later()
            },
            properties = DialogProperties(
                dismissOnBackPress = !update.forced,
                dismissOnClickOutside = !update.forced,
            ),
            title = { Text(update.title) },
            text = {
                val prefix = if (update.forced) "is required before you can continue." else "is available."
                Text(
                    "A new version (v${update.versionName}) $prefix\n\n${update.message}\n\n" +
                        "Download and install using your browser. Android may ask you to " +
                        "allow installs from that browser. ${openErr ?: ""}"
                )
            },
            confirmButton = {
                TextButton(onClick = {
                    try {
                        // startActivity throws when no activity can handle the view intent, and
                        // the catch below handles that case.
                        context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(update.apkUrl)))
                        // The prompt is postponed only after a successful launch, so a failed
                        // launch keeps the dialog open to show the error. A forced prompt stays up
                        // even after the browser opens.
                        if (!update.forced) manager.later()
                    } catch (_: Exception) {
                        openErr = "Could not open a browser. Please install or enable one and try again."
                    }
                }) { Text("Download & install") }
            },
            dismissButton = {
                if (!update.forced) {
                    // For a forced update the dismiss slot stays empty, so no Later button is
                    // drawn.
                    TextButton(onClick = { manager.later() }) { Text("Later") }
                }
            },
        )
    } ?: state.announcement?.let { notice ->
        AlertDialog(
            onDismissRequest = {
                if (notice.dismissible) manager.acknowledge()
            },
            properties = DialogProperties(
                dismissOnBackPress = notice.dismissible,
                dismissOnClickOutside = notice.dismissible,
            ),
            title = { Text(notice.title) },
            text = { Text(notice.message) },
            confirmButton = {
                TextButton(onClick = { manager.acknowledge() }) { Text(notice.buttonText) }
            },
        )
    }
}
