package com.nordetix.pos.data.local

import com.nordetix.pos.data.local.entity.CreditClient
import com.nordetix.pos.data.local.entity.CreditPayment
import com.nordetix.pos.data.local.entity.Expense
import com.nordetix.pos.data.local.entity.Product
import com.nordetix.pos.data.local.entity.ProductTaxCode
import com.nordetix.pos.data.local.entity.Purchase
import com.nordetix.pos.data.local.entity.Sale
import com.nordetix.pos.data.local.entity.SaleItem
import com.nordetix.pos.data.local.entity.StockMovement
import com.nordetix.pos.data.local.entity.ZimraSettings

/** Everything belonging to one store. */
data class StoreSnapshot(
    val products: List<Product> = emptyList(),
    val sales: List<Sale> = emptyList(),
    val saleItems: List<SaleItem> = emptyList(),
    val stockMovements: List<StockMovement> = emptyList(),
    val creditClients: List<CreditClient> = emptyList(),
    val creditPayments: List<CreditPayment> = emptyList(),
    val expenses: List<Expense> = emptyList(),
    val purchases: List<Purchase> = emptyList(),
    val zimraSettings: List<ZimraSettings> = emptyList(),
    val productTaxCodes: List<ProductTaxCode> = emptyList(),
)
