/*
 * Turns a key function taking an index and its item into an index-only lookup over the list.
 */
package com.nordetix.pos.ui.screens

class PosScreenItemKey(
    private val key: (Int, Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return key(index, items[index])
    }
}
