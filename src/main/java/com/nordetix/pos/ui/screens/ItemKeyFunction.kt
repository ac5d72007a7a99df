package com.nordetix.pos.ui.screens

// Maps a list index to the key of the item at that index.
private class ItemKeyFunction(
  private val key: (Any?) -> Any,
  private val items: List<Any?>,
) : (Int) -> Any {
  /**
   * The index must be below items.size, and keys must be unique.
   */
  override fun invoke(index: Int): Any {
    return key(items[index])
  }
}
