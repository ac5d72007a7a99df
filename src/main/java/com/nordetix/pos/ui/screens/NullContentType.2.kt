package com.nordetix.pos.ui.screens

/**
 * Every item gets the same null content type, so all items share one type.
 */
object NullContentType : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
