/*
 * Takes a credit client's payment by lowering the client's balance by the amount, recording a
 * CreditPayment for the session's store, then showing a toast.
 */
package com.nordetix.pos.ui

import com.nordetix.pos.data.AppContainer
import com.nordetix.pos.data.local.entity.CreditClient
import com.nordetix.pos.data.local.entity.CreditPayment

internal suspend fun PosAppViewModel.applyPayment(amount: Double, client: CreditClient) {
    // Zero or negative amounts, or a session without a store, return before any write or toast.
    if (amount <= 0.0) return
    val storeId = session.storeId ?: return
    c.db.creditClientDao().adjustBalance(client.id, -amount)
    c.db.creditPaymentDao().insert(
        CreditPayment(
            id = AppContainer.uuid(),
            storeId = storeId,
            clientId = client.id,
            amount = amount,
            createdAt = System.currentTimeMillis(),
            createdBy = session.userId ?: "",
        ),
    )
    toast.value = "Payment received"
}
