/*
 * Shows a role line inside a row, chosen from a flag the caller owns: true reads Admin and false
 * reads Cashier.
 */
package com.nordetix.pos.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
internal fun RowScope.StaffAdminRoleLabel(admin: MutableState<Boolean>) { Text(if (admin.value) "Role: Admin" else "Role: Cashier") }
