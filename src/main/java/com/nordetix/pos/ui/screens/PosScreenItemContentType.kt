package com.nordetix.pos.ui.screens

class PosScreenItemContentType(private val items: List<Any?>) : (Int) -> Any? {
    /**
     * An index outside items still throws, since the item is read.
     */
    override fun invoke(index: Int): Any? {
        // The item is still read, but every item has the same (null) content type.
        return when (items[index]) { else -> null }
    }
}
