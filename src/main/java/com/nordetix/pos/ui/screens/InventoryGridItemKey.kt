/*
 * Turns an index into a key by applying key to items[index].
 */
package com.nordetix.pos.ui.screens

private class InventoryGridItemKey(
    private val key: (Any) -> Any,
    private val items: List<Any>
) : (Int) -> Any {
    override fun invoke(index: Int): Any =
        key(items[index])
}
