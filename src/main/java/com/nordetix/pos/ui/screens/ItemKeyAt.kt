package com.nordetix.pos.ui.screens

class ItemKeyAt(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    /**
     * Keys come from the item, so Compose requires them unique across items.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
