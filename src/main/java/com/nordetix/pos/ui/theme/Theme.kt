/*
 * Holds the app's colour palette as top-level values, maps some of them onto a light Material 3
 * colour scheme, and applies that scheme to any UI wrapped in the theme composable.
 */
package com.nordetix.pos.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

// App palette; screens use MaterialTheme.colorScheme or these named vals.
val Navy900 = Color(0xFF061127)
val Navy800 = Color(0xFF0A1A3F)
val Navy700 = Color(0xFF11296A)
val Primary = Color(0xFF2F7BFF)   // action blue
val PrimaryLight = Color(0xFF4D9BFF)
/**
 * Aliases Navy800, so editing Navy800 changes this too.
 */
val PrimaryDark = Navy800
val Accent = Color(0xFF38BDF8)
val Bg = Color(0xFFF2F5FB)        // app background
val SurfaceTint = Color(0xFFE8F0FF)
val Surface = Color(0xFFFFFFFF)
val Danger = Color(0xFFDC2626)
val Success = Color(0xFF16A34A)
val Warning = Color(0xFFF59E0B)
val TextMain = Color(0xFF0B1224)
val TextSecondary = Color(0xFF5B6B85)
val Border = Color(0xFFDDE5F2)

/**
 * Only the roles listed get palette colours; every other role keeps the lightColorScheme default.
 */
private val Scheme = lightColorScheme(
    primary = Primary,
    onPrimary = Color.White,
    secondary = Accent,
    onSecondary = TextMain,
    background = Bg,
    onBackground = TextMain,
    surface = Surface,
    onSurface = TextMain,
    error = Danger,
)

@Composable
fun NtekPosTheme(content: @Composable () -> Unit) {
    // Composables inside content read this scheme through MaterialTheme.colorScheme.
    MaterialTheme(colorScheme = Scheme, content = content)
}
