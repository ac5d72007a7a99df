package com.nordetix.pos.ui.screens

// Maps a list index to the content type of the item at that index.
class ItemContentType<T>(
    private val contentType: (T) -> Any?,
    private val items: List<T>,
) : (Int) -> Any? {
    /**
     * Index must lie within items; the returned content type may be null.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
