package com.nordetix.pos.ui.screens

import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import com.nordetix.pos.ui.PosAppViewModel
import com.nordetix.pos.ui.components.FormGroup
import com.nordetix.pos.ui.components.PrimaryButton
import com.nordetix.pos.ui.theme.bg
import com.nordetix.pos.ui.theme.border
import com.nordetix.pos.ui.theme.danger
import com.nordetix.pos.ui.theme.primaryDark
import com.nordetix.pos.ui.theme.textSecondary
import java.text.SimpleDateFormat
import java.util.Locale

private val timeFmt = SimpleDateFormat("dd MMM HH:mm", Locale.US)

@Composable
fun SettingsScreen(vm: PosAppViewModel, onOpen: (String) -> Unit) {
    // Read on each recomposition, so the layout follows the session's current role.
    val admin = vm.session.isAdmin
    val scope = rememberCoroutineScope()
    var showAbout by remember { mutableStateOf(false) }
    var showPassword by remember { mutableStateOf(false) }
    val context = LocalContext.current
    // Padding comes after verticalScroll, so the 18dp inset scrolls with the content instead of
    // framing the viewport.
    Column(Modifier.fillMaxSize().background(bg).verticalScroll(rememberScrollState()).padding(18.dp)) {
        Text("Settings", color = primaryDark, fontSize = 23.sp, fontWeight = FontWeight.Bold)
        Text(if (admin) "Shop tools and account settings" else "Your account settings", Modifier.padding(top = 3.dp), color = textSecondary, fontSize = 13.sp)
        Spacer(Modifier.height(18.dp))
        // Non-admins get only the password row; everything else, including About and support, sits
        // in the admin branch below.
        if (!admin) {
            Column(Modifier.fillMaxWidth().background(Color.White, RoundedCornerShape(18.dp)).padding(horizontal = 14.dp)) {
                SettingRow("Change Password", true) { showPassword = true }
            }
        } else {
        Spacer(Modifier.height(20.dp))
        Text("SHOP MANAGEMENT", Modifier.padding(bottom = 8.dp), color = textSecondary, fontSize = 11.sp, fontWeight = FontWeight.Bold, letterSpacing = 0.8.sp)
        Column(Modifier.fillMaxWidth().background(Color.White, RoundedCornerShape(18.dp)).padding(horizontal = 14.dp)) {
            // These route keys are handed to onOpen as plain strings, so they must match what the
            // caller's navigation expects.
            SettingRow("Edit Profile", true) { onOpen("profile") }
            HorizontalDivider(color = border)
            // Opens the same dialog as the non-admin row, so both roles share one password flow.
            SettingRow("Change Password", true) { showPassword = true }
            HorizontalDivider(color = border)
            SettingRow("Edit Shop Name", true) { onOpen("shopname") }
            HorizontalDivider(color = border)
            SettingRow("Cashiers", true) { onOpen("staff") }
            HorizontalDivider(color = border)
            SettingRow("ZIMRA", true) { onOpen("zimra") }
            HorizontalDivider(color = border)
            SettingRow("Printer", true) { onOpen("printer") }
        }

        Spacer(Modifier.height(20.dp))
        Text("ABOUT", Modifier.padding(bottom = 8.dp), color = textSecondary, fontSize = 11.sp, fontWeight = FontWeight.Bold, letterSpacing = 0.8.sp)
        Column(Modifier.fillMaxWidth().background(Color.White, RoundedCornerShape(18.dp)).padding(horizontal = 14.dp)) {
            // Tapping toggles the details open and closed in place rather than navigating away.
            SettingRow("About", true) { showAbout = !showAbout }
            if (showAbout) {
                Text(
                    "A simple point of sale and shop management app for small businesses. Works offline and syncs with Supabase when available.",
                    Modifier.padding(start = 4.dp, end = 4.dp, bottom = 12.dp),
                    color = textSecondary,
                    fontSize = 13.sp,
                    lineHeight = 19.sp
                )
                Text("Version 1.0.0", Modifier.padding(start = 4.dp, bottom = 12.dp), color = textSecondary, fontSize = 12.sp)
                Text("14-day free trial · USD 2 per month after trial", Modifier.padding(start = 4.dp, bottom = 6.dp), color = primaryDark, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
                Text("Monthly payment: EcoCash 0700000000", Modifier.padding(start = 4.dp, bottom = 12.dp), color = textSecondary, fontSize = 12.sp)
            }
            HorizontalDivider(color = border)
            Column(
                Modifier.fillMaxWidth().padding(vertical = 12.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                Text("WhatsApp Support", color = primaryDark, fontWeight = FontWeight.SemiBold)
                Text("Alex Morgan : 0700000000", Modifier.padding(top = 3.dp), color = textSecondary, fontSize = 13.sp)
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                    // startActivity throws ActivityNotFoundException when no app handles the
                    // intent; runCatching turns that into a silent no-op instead of a crash.
                    TextButton(onClick = { runCatching { context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://wa.me/263700000000"))) } }) { Text("WhatsApp") }
                    TextButton(onClick = { runCatching { context.startActivity(Intent(Intent.ACTION_DIAL, Uri.parse("tel:0700000000"))) } }) { Text("Call") }
                }
            }
        }
        }

        // This sits outside the admin branch, so every user can log out.
        Spacer(Modifier.height(22.dp))
        Button(onClick = { vm.logout() }, Modifier.fillMaxWidth().height(48.dp), shape = RoundedCornerShape(16.dp), colors = ButtonDefaults.buttonColors(containerColor = danger)) { Text("Log out") }
    }
    if (showPassword) {
        // These fields are remembered inside the showPassword branch, so they leave composition
        // when the dialog closes and reopening starts empty.
        var current by remember { mutableStateOf("") }
        var new by remember { mutableStateOf("") }
        var confirm by remember { mutableStateOf("") }
        // A back press or outside tap dismisses the dialog the same way Cancel does.
        Dialog({ showPassword = false }) {
            Column(Modifier.background(Color.White, RoundedCornerShape(20.dp)).padding(18.dp), verticalArrangement = Arrangement.Top) {
                Text("Change Password", fontSize = 20.sp, fontWeight = FontWeight.Bold, color = primaryDark)
                // Every keystroke passes through digitsOnly before it is stored, so the field
                // holds only what that filter keeps.
                FormGroup("Current password") { com.nordetix.pos.ui.components.PinTextField(current, { current = it.digitsOnly() }, "Current") }
                FormGroup("New password") { com.nordetix.pos.ui.components.PinTextField(new, { new = it.digitsOnly() }, "New") }
                FormGroup("Confirm password") { com.nordetix.pos.ui.components.PinTextField(confirm, { confirm = it.digitsOnly() }, "Confirm") }
                // The dialog closes in the same click, whatever changePassword does with the three
                // values; no result is shown here.
                PrimaryButton("Save Password", onClick = { vm.changePassword(current, new, confirm); showPassword = false })
                TextButton({ showPassword = false }) { Text("Cancel") }
            }
        }
    }
}
