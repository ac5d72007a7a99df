/*
 * Feeds the collector the products matching a search query; a null or blank query emits one empty
 * list and never touches the DAO.
 */
package com.nordetix.pos.ui

import com.nordetix.pos.data.local.entity.Product
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flowOf

internal suspend fun PosAppViewModel.emitProductsFor(collector: FlowCollector<List<Product>>, query: String?) {
    val flow = if (query.isNullOrBlank()) {
        flowOf(emptyList())
    } else {
        c.db.productDao().observeProducts(query)
    }
    collector.emitAll(flow)
}
