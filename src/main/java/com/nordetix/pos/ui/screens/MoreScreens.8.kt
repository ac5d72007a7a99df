package com.nordetix.pos.ui.screens

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.nordetix.pos.data.local.entity.Expense
import com.nordetix.pos.data.local.entity.Product
import com.nordetix.pos.data.local.entity.Profile
import com.nordetix.pos.data.local.entity.Sale
import com.nordetix.pos.data.local.entity.SaleItem
import com.nordetix.pos.data.local.entity.StockMovement
import com.nordetix.pos.data.local.entity.ZimraSettings

// Small helpers that read and write the state holders used by the settings, reports,
// sales, movements, expenses and staff screens.

private fun readStaffFlag(state: MutableState<Boolean>): Boolean = state.value

/**
 * Writing value notifies Compose, so every composable that read this flag is scheduled to
 * recompose.
 */
private fun writeStaffFlag(state: MutableState<Boolean>, z: Boolean) {
    state.value = z
}

/**
 * Each text reader returns whatever was last written, including an empty string.
 */
internal fun readStaffText1(state: MutableState<String>): String = state.value

internal fun readStaffText2(state: MutableState<String>): String = state.value

internal fun readStaffText3(state: MutableState<String>): String = state.value

internal fun readStaffText4(state: MutableState<String>): String = state.value

internal fun readStaffFlagB(state: MutableState<Boolean>): Boolean = state.value

private fun writeStaffFlagB(state: MutableState<Boolean>, z: Boolean) {
    state.value = z
}

/**
 * Stores the text exactly as given, with no trimming or checks, so an empty or blank string
 * replaces the previous value too.
 */
internal fun setSettingsField1(state: MutableState<String>, s: String) {
    state.value = s
}

internal fun setSettingsField2(state: MutableState<String>, s: String) {
    state.value = s
}

internal fun setSettingsField3(state: MutableState<String>, s: String) {
    state.value = s
}

private fun setFeatureField1(state: MutableState<String>, s: String) {
    state.value = s
}

internal fun setFeatureField2(state: MutableState<String>, s: String) {
    state.value = s
}

internal fun setFeatureField3(state: MutableState<String>, s: String) {
    state.value = s
}

/**
 * Takes a non-null value, so this helper can replace the settings but can never reset the holder
 * back to null.
 */
private fun setFeatureSettings(state: MutableState<ZimraSettings?>, settings: ZimraSettings) {
    state.value = settings
}

/**
 * Reading value inside a composable subscribes that composable to the holder; called outside
 * composition, it just returns the current list with no subscription.
 */
private fun readReportSales(state: State<List<Sale>>): List<Sale> = state.value

private fun readReportExpenses(state: State<List<Expense>>): List<Expense> = state.value

private fun readItemsSoldSales(state: State<List<Sale>>): List<Sale> = state.value

private fun readItemsSoldSaleItems(state: State<List<SaleItem>>): List<SaleItem> = state.value

private fun readSalesListSales(state: State<List<Sale>>): List<Sale> = state.value

internal fun readSalesListSaleItems(state: State<List<SaleItem>>): List<SaleItem> = state.value

private fun readMovements(state: State<List<StockMovement>>): List<StockMovement> = state.value

internal fun readMovementProducts(state: State<List<Product>>): List<Product> = state.value

private fun readExpenses(state: State<List<Expense>>): List<Expense> = state.value

internal fun setExpensesField1(state: MutableState<String>, s: String) {
    state.value = s
}

internal fun setExpensesField2(state: MutableState<String>, s: String) {
    state.value = s
}

internal fun setExpensesField3(state: MutableState<String>, s: String) {
    state.value = s
}

private fun readStaffProfiles(state: State<List<Profile>>): List<Profile> = state.value

internal fun setStaffField1(state: MutableState<String>, s: String) {
    state.value = s
}

internal fun setStaffField2(state: MutableState<String>, s: String) {
    state.value = s
}

internal fun setStaffField3(state: MutableState<String>, s: String) {
    state.value = s
}

internal fun setStaffField4(state: MutableState<String>, s: String) {
    state.value = s
}
