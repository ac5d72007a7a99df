/*
 * Turns an item-based contentType function into an index-based one through items[index].
 */
package com.nordetix.pos.ui.screens

class SalesListContentTypeLambda(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
