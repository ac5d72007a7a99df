/*
 * Draws the bottom navigation bar: a white, 8dp-elevated NavigationBar whose row holds the tabs
 * NavBarItems builds for the current route.
 */
package com.nordetix.pos

import androidx.compose.material3.NavigationBar
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.navigation.NavHostController

class NavBar(private val activity: MainActivity, private val route: String, private val nav: NavHostController) {

    @Composable
    fun Content() {
        NavigationBar(containerColor = Color.White, tonalElevation = 8.dp) {
            // run supplies the RowScope receiver that the extension Content requires.
            NavBarItems(activity, route, nav).run { Content() }
        }
    }
}
