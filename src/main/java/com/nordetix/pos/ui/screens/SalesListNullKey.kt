package com.nordetix.pos.ui.screens

/**
 * A key function that returns null for every item, whatever it is.
 */
object SalesListNullKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
