package com.nordetix.pos.ui.screens

// Default content type for list items: every item has none.
object NullContentType : (Any?) -> Nothing? {
    /**
     * Returning null for every item puts all items under one shared content type.
     */
    override fun invoke(it: Any?): Nothing? = null
}
