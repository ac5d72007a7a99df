package com.nordetix.pos.ui.screens

import androidx.compose.runtime.MutableState
import com.nordetix.pos.data.local.entity.CreditClient

// Marks the given client as the one currently being paid off.
internal class PayAction(
    private val client: CreditClient,
    private val paying: MutableState<CreditClient?>,
) : () -> Unit {
    /**
     * Overwrites any client already held, so only one client is marked at a time.
     */
    override fun invoke(): Unit { paying.value = client }
}
