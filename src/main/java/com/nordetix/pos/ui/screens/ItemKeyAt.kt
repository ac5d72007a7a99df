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

// Maps a lazy list index to the key of the item at that position.
private fun ItemKeyAt(key: (Any) -> Any, items: List<Any>): (Int) -> Any = { idx -> key(items[idx]) }
