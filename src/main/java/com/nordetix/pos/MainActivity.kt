/*
 * Starts the point-of-sale app and draws its signed-in header. MainActivity installs the splash
 * screen, then sets Compose content inside NtekPosTheme, and that content is built from the
 * activity itself. MainTopBar reaches the shared view model through the activity it is given and
 * shows its shop name, a Sync button and a sign-out action.
 */
package com.nordetix.pos

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.viewModels
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.splashscreen.SplashScreen.Companion.installSplashScreen
import com.nordetix.pos.ui.PosAppViewModel
import com.nordetix.pos.ui.theme.NtekPosTheme
import com.nordetix.pos.ui.theme.PrimaryDark
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class MainActivity : ComponentActivity() {
	/**
	 * Scoped to this activity by viewModels(), so it outlives configuration changes, and
	 * composables share it by reading activity.vm.
	 */
	val vm: PosAppViewModel by viewModels()

	override fun onCreate(savedInstanceState: Bundle?) {
		// The splash screen must be installed before super.onCreate, and removing its view in the
		// exit listener dismisses it without any exit animation.
		installSplashScreen().setOnExitAnimationListener { it.remove() }
		super.onCreate(savedInstanceState)
		setContent {
			NtekPosTheme {
				// MainContent(this) returns a value that is itself called, so its UI is composed
				// inside the theme.
				MainContent(this)()
			}
		}
	}
}

/** The shop's name with the Sync action and sign-out, over every signed-in screen. */
@Composable
internal fun MainTopBar(activity: MainActivity, scope: CoroutineScope, onSignOut: () -> Unit) {
	val vm = activity.vm
	Row(
		Modifier.fillMaxWidth().background(PrimaryDark).statusBarsPadding().padding(horizontal = 12.dp, vertical = 6.dp),
		verticalAlignment = Alignment.CenterVertically,
	) {
		// collectAsState recomposes this text each time shopName emits.
		Text(vm.shopName.collectAsState().value, Modifier.weight(1f), color = Color.White, fontSize = 17.sp, fontWeight = FontWeight.Bold)
		// syncNow is launched in the caller's scope, so it is cancelled with that scope, and each
		// tap starts a new coroutine.
		Button(onClick = { scope.launch { vm.syncNow() } }) {
			Text("Sync")
		}
		TextButton(onClick = onSignOut) { Text("Sign out", color = Color.White) }
	}
}
