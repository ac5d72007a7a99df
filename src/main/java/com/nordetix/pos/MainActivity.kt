package com.nordetix.pos

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.viewModels
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.core.splashscreen.SplashScreen.Companion.installSplashScreen
import com.nordetix.pos.ui.PosAppViewModel
import com.nordetix.pos.ui.theme.NtekPosTheme
import kotlinx.coroutines.launch

class MainActivity : ComponentActivity() {
	private val vm: PosAppViewModel by viewModels()

	override fun onCreate(savedInstanceState: Bundle?) {
		// Must run before super.onCreate. The exit listener removes the splash view at once, so no
		// exit animation plays.
		installSplashScreen().setOnExitAnimationListener { it.remove() }
		super.onCreate(savedInstanceState)
		setContent {
			NtekPosTheme {
				val snack = remember { SnackbarHostState() }
				val toast by vm.toast.collectAsState()
				val scope = rememberCoroutineScope()

				// Show a pending toast message as a snackbar, then clear it
				LaunchedEffect(toast) {
					toast?.let {
						snack.showSnackbar(it)
						// This runs only after the snackbar is dismissed. Resetting to null lets
						// the same message show again later, because an unchanged key would not
						// restart the effect.
						vm.toast.value = null
					}
				}

				Scaffold(snackbarHost = { SnackbarHost(snack) }) { padding ->
					Button(
						onClick = { scope.launch { vm.syncNow() } },
						modifier = Modifier.padding(padding)
					) {
						Text("Sync")
					}
				}
			}
		}
	}
}
