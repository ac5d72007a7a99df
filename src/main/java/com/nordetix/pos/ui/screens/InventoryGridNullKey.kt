/*
 * A key function that returns null for every item, whatever it is.
 */
package com.nordetix.pos.ui.screens

private object InventoryGridNullKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
