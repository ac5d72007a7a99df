/*
 * Feeds the collector the credit clients matching a search query; a null or blank query emits one
 * empty list and never touches the DAO.
 */
package com.nordetix.pos.ui

import com.nordetix.pos.data.local.entity.CreditClient
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flowOf

internal suspend fun PosAppViewModel.emitCreditClientsFor(collector: FlowCollector<List<CreditClient>>, query: String?) {
    val flow = if (query.isNullOrBlank()) {
        flowOf(emptyList())
    } else {
        c.db.creditClientDao().observe(query)
    }
    collector.emitAll(flow)
}
