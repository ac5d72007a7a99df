/*
 * Renders the sign-in, registration and phone-verification screen, and passes every submission to
 * PosAppViewModel, which decides the outcome. The view model's authError, authBusy and
 * phoneOtpPending values are read as state and choose which fields, labels and buttons appear. The
 * typed form values stay in local remembered state until a button hands them to login, register,
 * verifyPhoneSignup, checkActivation or deleteAccount. A subscription-related error adds a payment
 * block with an activation check and a prefilled WhatsApp message. Two dialogs, privacy policy and
 * account deletion, are switched on by local flags and drawn in their own windows above the card.
 */
package com.nordetix.pos.ui.screens

import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import com.nordetix.pos.R
import com.nordetix.pos.ui.PosAppViewModel
import com.nordetix.pos.ui.components.FormGroup
import com.nordetix.pos.ui.components.PosTextField
import com.nordetix.pos.ui.components.PrimaryButton
import com.nordetix.pos.ui.theme.Danger
import com.nordetix.pos.ui.theme.Primary
import com.nordetix.pos.ui.theme.PrimaryDark
import com.nordetix.pos.ui.theme.PrimaryLight
import com.nordetix.pos.ui.theme.TextMain
import com.nordetix.pos.ui.theme.TextSecondary

@Composable
fun AuthScreen(vm: PosAppViewModel) {
    // Collected as Compose state, so each new error, busy flag or OTP flag from the view model
    // recomposes the screen; these three values drive every conditional branch below.
    val error by vm.authError.collectAsState()
    val authBusy by vm.authBusy.collectAsState()
    val phoneOtpPending by vm.phoneOtpPending.collectAsState()
    // Local switch between sign-in (false) and registration (true); it starts on sign-in, and
    // because it uses plain remember rather than saved state it resets when the activity is
    // recreated.
    var register by remember { mutableStateOf(false) }
    var showPrivacyPolicyDialog by remember { mutableStateOf(false) }
    var showDeleteAccountDialog by remember { mutableStateOf(false) }
    // The delete-dialog inputs are kept apart from the main form's mobile and password, so typing
    // in the dialog never changes what sign-in or registration submits.
    var deleteMobile by remember { mutableStateOf("") }
    var deletePassword by remember { mutableStateOf("") }
    var deleteError by remember { mutableStateOf<String?>(null) }
    val context = LocalContext.current

    // These values survive recomposition and stay in memory while their fields are hidden, so the
    // mobile typed during registration is still held when the OTP step calls verifyPhoneSignup
    // with it.
    var shopName by remember { mutableStateOf("") }
    var ownerName by remember { mutableStateOf("") }
    var email by remember { mutableStateOf("") }
    var mobile by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    var otpCode by remember { mutableStateOf("") }

    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color(0xFFF2F6FC)),
        contentAlignment = Alignment.TopCenter
    ) {
        // Drawn first inside the Box, this 270dp gradient band sits behind the card; the Column
        // that follows is stacked on top and overlaps it.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(270.dp)
                .background(
                    Brush.linearGradient(listOf(PrimaryDark, PrimaryLight))
                )
        )
        // Modifier order matters here: the first padding and the top padding form an outer margin
        // (20dp at the sides, 42dp at the top) outside the white rounded background. The next
        // padding insets the content inside the card, and verticalScroll comes last so only the
        // card's contents scroll, not the margin.
        Column(
            modifier = Modifier
                .padding(horizontal = 20.dp, vertical = 30.dp)
                .fillMaxWidth()
                .padding(top = 12.dp)
                .background(Color.White, RoundedCornerShape(24.dp))
                .padding(horizontal = 24.dp, vertical = 22.dp)
                .verticalScroll(rememberScrollState()),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Image(
                painter = painterResource(id = R.drawable.ntek360pos),
                contentDescription = "NTek 360 Logo",
                modifier = Modifier
                    .size(68.dp)
                    .clip(RoundedCornerShape(20.dp)),
                contentScale = ContentScale.Crop
            )
            Spacer(Modifier.height(8.dp))
            Text("NTek 360 POS", color = PrimaryDark, fontSize = 23.sp, fontWeight = FontWeight.Bold)
            Text(
                if (register) "Set up your shop in a few steps" else "A simpler way to run your shop",
                color = TextSecondary,
                fontSize = 14.sp
            )
            Text(
                "MADE FOR SMALL BUSINESSES",
                modifier = Modifier
                    .padding(top = 12.dp, bottom = 18.dp)
                    .background(Color(0xFFEAF2FF), RoundedCornerShape(12.dp))
                    .padding(horizontal = 11.dp, vertical = 5.dp),
                color = Primary,
                fontSize = 9.sp,
                fontWeight = FontWeight.SemiBold
            )

            // Shop and owner names are asked for only on the register form and are hidden once the
            // OTP step starts.
            if (register && !phoneOtpPending) {
                FormGroup("Shop Name") {
                    PosTextField(shopName, { shopName = it }, "My Shop")
                }
                FormGroup("Owner Name") {
                    PosTextField(ownerName, { ownerName = it }, "Your full name")
                }
            }

            // phoneOtpPending overrides both modes: while it is true the only input is the SMS
            // code, whatever the register switch says.
            if (!phoneOtpPending) {
                FormGroup("Email Address") {
                    PosTextField(email, { email = it }, "you@example.com", KeyboardType.Email)
                }
                if (register) {
                    FormGroup("Mobile Number (for subscription and support)") {
                        PosTextField(mobile, { mobile = it }, "07XXXXXXXX", KeyboardType.Phone)
                    }
                }
                FormGroup("Password") {
                    PosTextField(
                        password,
                        { password = it },
                        if (register) "Min 6 characters" else "Enter password",
                        KeyboardType.Password,
                        secure = true
                    )
                }
            } else {
                FormGroup("SMS verification code") {
                    PosTextField(otpCode, { otpCode = it }, "Enter the code", KeyboardType.Number)
                }
            }

            // A null or blank error draws nothing. The phrase test ignores case and any one match
            // is enough: for example "Your Subscription expired" shows the payment block, while
            // "Invalid password" shows only the red line.
            error?.takeIf { it.isNotBlank() }?.let {
                Text(it, color = Color(0xFFD32F2F), fontSize = 12.sp, modifier = Modifier
                    .fillMaxWidth()
                    .padding(bottom = 8.dp))
                if (it.contains("trial has ended", true) || it.contains("subscription", true) || it.contains("activation", true)) {
                    Text(
                        "Pay USD 2 to EcoCash 0770000000, then send your payment confirmation on WhatsApp.",
                        color = PrimaryDark,
                        fontSize = 13.sp,
                        fontWeight = FontWeight.Medium,
                        modifier = Modifier.fillMaxWidth().padding(bottom = 8.dp)
                    )
                    // Activation is checked by the email currently in the form, so the user must
                    // keep the same email typed; the button is disabled while authBusy is true to
                    // stop repeat calls.
                    PrimaryButton(
                        text = if (authBusy) "Checking..." else "Check Activation",
                        enabled = !authBusy,
                        onClick = { vm.checkActivation(email) }
                    )
                    Spacer(Modifier.height(8.dp))
                    // Uri.encode percent-escapes the spaces, colons and semicolons so the whole
                    // message survives as one text query parameter; the mobile part is empty
                    // unless a number was typed on the register form.
                    PrimaryButton(
                        text = "Send confirmation on WhatsApp",
                        onClick = {
                            val message = Uri.encode(
                                "Hello, I have paid USD 2 for my NTek 360 POS monthly subscription. Please confirm my payment. Account email: $email; mobile: $mobile"
                            )
                            runCatching {
                                // runCatching catches any exception from startActivity, such as
                                // when no app can open the link, so the tap does nothing instead
                                // of crashing the screen.
                                context.startActivity(
                                    Intent(Intent.ACTION_VIEW, Uri.parse("https://wa.me/263770000000?text=$message"))
                                )
                            }
                        }
                    )
                    Spacer(Modifier.height(8.dp))
                }
            }

            // The order of the when branches sets priority: a busy state wins over everything,
            // then the OTP step, then the register switch, so the label matches the action the
            // click will take.
            PrimaryButton(
                text = when {
                    authBusy -> "Please wait..."
                    phoneOtpPending -> "Verify Phone"
                    register -> "Create Account"
                    else -> "Sign In"
                },
                enabled = !authBusy,
                onClick = {
                if (phoneOtpPending) {
                    // Reuses the mobile from the registration form; no check happens here, so an
                    // empty number or code is passed through as it is.
                    vm.verifyPhoneSignup(mobile, otpCode)
                } else if (register) {
                    // All five fields go to the view model without validation; the "Min 6
                    // characters" text is only a placeholder and nothing here enforces it.
                    vm.register(shopName, ownerName, email, mobile, password)
                } else {
                    vm.login(email, password)
                }
            })
            Spacer(Modifier.height(16.dp))
            Text(
                if (register) "Have an account? Sign In" else "No account? Register",
                modifier = Modifier.clickable {
                    // Clearing the shared error on each mode switch keeps a sign-in failure from
                    // showing on the register form, and the reverse; the typed values are kept.
                    register = !register
                    vm.authError.value = null
                },
                color = Primary,
                fontSize = 14.sp,
                fontWeight = FontWeight.SemiBold
            )
            
            Spacer(Modifier.height(12.dp))
            Row(
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text(
                    "Privacy Policy",
                    modifier = Modifier.clickable {
                        showPrivacyPolicyDialog = true
                    },
                    color = Primary,
                    fontSize = 12.sp,
                    fontWeight = FontWeight.Medium
                )
                Text("•", color = TextSecondary, fontSize = 12.sp)
                Text(
                    "Delete Account",
                    modifier = Modifier.clickable {
                        showDeleteAccountDialog = true
                    },
                    color = Danger,
                    fontSize = 12.sp,
                    fontWeight = FontWeight.Medium
                )
            }
            
            Spacer(Modifier.height(12.dp))
            Text(
                "Offline-first POS for tuckshops\nRoom + Supabase-ready sync",
                color = TextSecondary,
                fontSize = 12.sp,
                textAlign = TextAlign.Center
            )
            Spacer(Modifier.height(8.dp))
            Text(
                "14-day free trial · USD 2 per month after trial",
                color = PrimaryDark,
                fontSize = 11.sp,
                fontWeight = FontWeight.SemiBold,
                textAlign = TextAlign.Center
            )
            Text(
                "Monthly payment: EcoCash 0770000000 · Send payment confirmation on WhatsApp",
                color = TextSecondary,
                fontSize = 11.sp,
                textAlign = TextAlign.Center,
                modifier = Modifier.padding(top = 3.dp)
            )
            Spacer(Modifier.height(14.dp))
            Text(
                "WhatsApp Support Sam: 0770000000",
                modifier = Modifier.clickable {
                    // Same pattern as the payment button: if the chat link cannot be opened, the
                    // failure is ignored.
                    runCatching {
                        context.startActivity(
                            Intent(Intent.ACTION_VIEW, Uri.parse("https://wa.me/263770000000"))
                        )
                    }
                },
                color = Primary,
                fontSize = 12.sp,
                fontWeight = FontWeight.SemiBold,
                textAlign = TextAlign.Center
            )
        }
    }

    // The dialogs are declared outside the Box but open in their own windows, so their place in
    // this function does not affect the card layout; dismissing only clears the flag.
    if (showPrivacyPolicyDialog) {
        Dialog(onDismissRequest = { showPrivacyPolicyDialog = false }) {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(Color.White, RoundedCornerShape(16.dp))
                    .padding(20.dp)
                    .verticalScroll(rememberScrollState()),
                horizontalAlignment = Alignment.Start
            ) {
                Text(
                    text = "Privacy Policy",
                    color = Primary,
                    fontSize = 18.sp,
                    fontWeight = FontWeight.Bold
                )
                Spacer(Modifier.height(12.dp))
                // Fixed text built by string concatenation; it describes storage and deletion
                // elsewhere in the app and is not tied to any logic in this screen.
                Text(
                    text = "NTek 360 POS Privacy Policy\n\n" +
                        "1. Data Collection:\nWe collect shop management details including store name, owner name, mobile number, sales transactions, inventory records, and staff details solely for point of sale operation.\n\n" +
                        "2. Data Storage & Sync:\nYour data is stored locally on your device (Room Database) and optionally synchronized with secure cloud servers (Supabase) for backup and multi-device access.\n\n" +
                        "3. User Rights & Account Deletion:\nYou have full control over your shop data. You may delete your account at any time using the 'Delete Account' option on the login page.\n\n" +
                        "4. Security:\nAccount passwords are managed by Supabase Authentication and are not stored in the shop backup. We do not sell your business data to third parties.",
                    color = TextMain,
                    fontSize = 13.sp,
                    lineHeight = 18.sp
                )
                Spacer(Modifier.height(16.dp))
                PrimaryButton("Close", onClick = { showPrivacyPolicyDialog = false })
            }
        }
    }

    if (showDeleteAccountDialog) {
        // Dismissing clears the error but keeps the typed mobile and password, so reopening the
        // dialog shows them again; only a successful deletion clears them.
        Dialog(onDismissRequest = {
            showDeleteAccountDialog = false
            deleteError = null
        }) {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(Color.White, RoundedCornerShape(16.dp))
                    .padding(20.dp)
                    .verticalScroll(rememberScrollState()),
                horizontalAlignment = Alignment.Start
            ) {
                Text(
                    text = "Delete Account",
                    color = Danger,
                    fontSize = 18.sp,
                    fontWeight = FontWeight.Bold
                )
                Spacer(Modifier.height(8.dp))
                Text(
                    text = "Enter your mobile number and password to confirm account deletion. This action is permanent.",
                    color = TextSecondary,
                    fontSize = 13.sp
                )
                Spacer(Modifier.height(12.dp))
                FormGroup("Mobile Number") {
                    PosTextField(deleteMobile, { deleteMobile = it }, "07XXXXXXXX", KeyboardType.Phone)
                }
                FormGroup("Password") {
                    PosTextField(deletePassword, { deletePassword = it }, "Enter password", KeyboardType.Password, secure = true)
                }
                // Holds either the local blank-field message or the text the view model returns on
                // failure, and is shown above the buttons.
                deleteError?.takeIf { it.isNotBlank() }?.let {
                    Text(
                        text = it,
                        color = Danger,
                        fontSize = 12.sp,
                        modifier = Modifier.padding(bottom = 8.dp)
                    )
                }
                Spacer(Modifier.height(12.dp))
                // Both buttons take weight 1f, so they split the row into two equal halves.
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top
                ) {
                    TextButton(
                        onClick = {
                            showDeleteAccountDialog = false
                            deleteError = null
                        },
                        modifier = Modifier.weight(1f)
                    ) {
                        Text("Cancel")
                    }
                    // The only local check is for blank fields, and return@Button leaves the click
                    // lambda so deleteAccount is never called with an empty mobile or password.
                    Button(
                        onClick = {
                            if (deleteMobile.isBlank() || deletePassword.isBlank()) {
                                deleteError = "Please enter mobile and password"
                                return@Button
                            }
                            vm.deleteAccount(deleteMobile, deletePassword) { success, msg ->
                                if (success) {
                                    // On success the dialog closes, both inputs are wiped so they
                                    // do not reappear, and the view model's message is sent to its
                                    // toast rather than shown inside the closed dialog.
                                    showDeleteAccountDialog = false
                                    deleteMobile = ""
                                    deletePassword = ""
                                    vm.toast.value = msg
                                } else {
                                    // On failure the dialog stays open and shows the view model's
                                    // message, so the user can correct the input and try again.
                                    deleteError = msg
                                }
                            }
                        },
                        colors = ButtonDefaults.buttonColors(containerColor = Danger),
                        shape = RoundedCornerShape(8.dp),
                        modifier = Modifier.weight(1f)
                    ) {
                        Text("Delete")
                    }
                }
            }
        }
    }
}
