
/*
 * Shows the staff list from the view model and a dialog for adding a staff member. On entry it
 * asks the view model to refresh, then renders vm.staff as a scrollable list of names that updates
 * whenever that state emits. The Add button sets a local flag that brings up the dialog, and the
 * dialog's field states exist only while that flag is set. Save passes the field values to
 * vm.addStaff and clears the flag. The small top-level helpers only get or set a MutableState
 * value.
 */
package com.nordetix.pos.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import com.nordetix.pos.ui.PosAppViewModel
import com.nordetix.pos.ui.components.FormGroup
import com.nordetix.pos.ui.components.PrimaryButton
import com.nordetix.pos.ui.theme.PrimaryDark as primaryDark

private fun readShowAddExpense(showAdd: MutableState<Boolean>): Boolean = showAdd.value

private fun writeShowAddExpense(showAdd: MutableState<Boolean>, it: Boolean) {
    showAdd.value = it
}

/**
 * Reading .value from inside a composable still registers the read, so the calling composable
 * recomposes when the state changes.
 */
internal fun readPaidAmount(paidAmount: MutableState<String>): String = paidAmount.value

internal fun readPaidNote(paidNote: MutableState<String>): String = paidNote.value

internal fun readExpenseCategory(category: MutableState<String>): String = category.value

@Composable
fun StaffScreen(vm: PosAppViewModel) {
    // The Unit key runs refreshHome once each time the screen enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) { vm.refreshHome() }
    val staff = vm.staff.collectAsState()
    val adding = remember { mutableStateOf(false) }

    Column(Modifier.fillMaxSize().padding(12.dp)) {
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
            Text("Staff", color = primaryDark, fontSize = 20.sp, fontWeight = FontWeight.Bold)
            TextButton(onClick = { writeStaffAdding(adding, true) }) {
                Text("Add")
            }
        }
        LazyColumn {
            // Keys must be unique, and LazyColumn throws if two profiles share an id. A null
            // fullName shows as an empty row.
            items(readStaffProfiles(staff), key = { it.id }) { profile ->
                Text(profile.fullName.orEmpty())
            }
        }
    }

    if (readStaffAdding(adding)) {
        // Form fields start empty each time the dialog opens
        val name = remember { mutableStateOf("") }
        val email = remember { mutableStateOf("") }
        val mobile = remember { mutableStateOf("") }
        val password = remember { mutableStateOf("") }
        val admin = remember { mutableStateOf(false) }

        // A back press or an outside tap only clears the flag, so nothing is saved and the typed
        // values are dropped along with the block.
        Dialog(onDismissRequest = { writeStaffAdding(adding, false) }) {
            Column(
                Modifier
                    .background(Color.White, RoundedCornerShape(16.dp))
                    .padding(16.dp)
            ) {
                Text("New staff", fontSize = 18.sp, fontWeight = FontWeight.Bold)
                FormGroup("Name") { StaffNameField(name) }
                FormGroup("Email") { StaffEmailField(email) }
                FormGroup("Mobile") { StaffMobileField(mobile) }
                FormGroup("Password") { StaffPasswordField(password) }
                // Each tap inverts the current admin flag, for example from false to true.
                TextButton(onClick = { writeStaffAdmin(admin, !readStaffAdmin(admin)) }) {
                    StaffAdminRoleLabel(admin)
                }
                PrimaryButton("Save") {
                    // The values are read when Save is tapped, so whatever text is in the fields
                    // at that moment is what gets sent.
                    vm.addStaff(
                        readStaffName(name),
                        readStaffEmail(email),
                        readStaffMobile(mobile),
                        readStaffPassword(password),
                        readStaffAdmin(admin)
                    )
                    // The dialog closes straight after the call, with no check here on what
                    // addStaff did.
                    writeStaffAdding(adding, false)
                }
                TextButton(onClick = { writeStaffAdding(adding, false) }) {
                    Text("Cancel")
                }
            }
        }
    }
}
