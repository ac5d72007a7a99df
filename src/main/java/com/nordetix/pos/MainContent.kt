/*
 * Builds the activity's root Compose UI, switching between the sign-in screen and the signed-in
 * shell as the view model's loggedIn flow changes. Both branches share one snackbar host that
 * shows the view model's toast messages, and each message is cleared once it has been displayed.
 * The signed-in shell places a top bar, a bottom navigation bar that receives the current route,
 * and the nav content inside a Scaffold. Signing out goes through a confirmation dialog, and
 * remote message dialogs from the app container are drawn over either branch.
 */
package com.nordetix.pos

import android.annotation.SuppressLint
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.rememberNavController
import com.nordetix.pos.ui.components.RemoteMessageDialogs
import com.nordetix.pos.ui.screens.AuthScreen
import com.nordetix.pos.ui.theme.Bg as bg

internal class MainContent(private val activity: MainActivity) {
    @SuppressLint("UnusedMaterial3ScaffoldPaddingParameter")
    @Composable
    operator fun invoke() {
        val loggedIn: Boolean by activity.vm.loggedIn.collectAsState()
        val toast: String? by activity.vm.toast.collectAsState()
        val snackbarHostState = remember { SnackbarHostState() }

        // Shows each new toast message in the snackbar
        LaunchedEffect(toast) {
            // A null toast means there is nothing to show; showSnackbar suspends until the
            // snackbar is dismissed or times out.
            val message = toast ?: return@LaunchedEffect
            snackbarHostState.showSnackbar(message)
            // Resetting to null after display means a later identical message changes the key
            // again and is shown, instead of being ignored as an unchanged value.
            activity.vm.toast.value = null
        }

        if (!loggedIn) {
            Box(Modifier.fillMaxSize()) {
                AuthScreen(activity.vm)
                SnackbarHost(snackbarHostState, Modifier.align(Alignment.BottomCenter))
            }
        } else {
            // Remembered only inside the signed-in branch, so each login starts with a fresh back
            // stack.
            val navController = rememberNavController()
            // Also local to this branch, so the dialog state is discarded when the user leaves the
            // signed-in shell.
            var signOutConfirm by remember { mutableStateOf(false) }
            val backStackEntry by navController.currentBackStackEntryAsState()
            // Until the nav graph has a current entry, the route defaults to "home", so the bottom
            // bar always receives a non-null route.
            val route = backStackEntry?.destination?.route ?: "home"
            val coroutineScope = rememberCoroutineScope()

            Scaffold(
                topBar = {
                    MainTopBar(activity, coroutineScope, onSignOut = { signOutConfirm = true })
                },
                bottomBar = {
                    NavBar(activity, route, navController).Content()
                },
                snackbarHost = {
                    SnackbarHost(snackbarHostState)
                },
                containerColor = bg,
            ) {
                // The lambda parameter is the Scaffold's content padding, which is passed to the
                // nav content.
                MainActivityNavContent(it, navController, activity)
            }

            // Both buttons close the dialog; only the confirm button then calls logout on the view
            // model.
            if (signOutConfirm) {
                AlertDialog(
                    onDismissRequest = { signOutConfirm = false },
                    confirmButton = {
                        TextButton(onClick = {
                            signOutConfirm = false
                            activity.vm.logout()
                        }) {
                            Text("Sign out")
                        }
                    },
                    dismissButton = {
                        TextButton(onClick = { signOutConfirm = false }) {
                            Text("Cancel")
                        }
                    },
                    title = { Text("Sign out?") },
                    text = { Text("Are you sure you want to sign out?") },
                )
            }
        }
        // Placed after the if/else so remote message dialogs can appear over both branches; the
        // cast requires the application to be an NtekPosApp.
        RemoteMessageDialogs((activity.application as NtekPosApp).container.remoteMessages)
    }
}
