/*
 * Builds the row for one sale at a list index. It gathers every SaleItem with a matching saleId
 * and hands them to SaleRow.
 */
package com.nordetix.pos.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State

import com.nordetix.pos.data.local.entity.Sale
import com.nordetix.pos.data.local.entity.SaleItem

class SalesListItemContent(
    private val items: List<Sale>,
    private val onReceipt: (String) -> Unit,
    private val itemsDelegate: State<List<SaleItem>>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val sale = items[index]
        // This scans the whole observed item list each time the row composes.
        val saleItems = itemsDelegate.value.filter { it.saleId == sale.id }
        // A click reports only the sale's id.
        SaleRow(sale, saleItems, onClick = { onReceipt(sale.id) })
    }
}
