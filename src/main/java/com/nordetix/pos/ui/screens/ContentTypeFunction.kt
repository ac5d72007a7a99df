package com.nordetix.pos.ui.screens

// Maps a list index to the content type of the item at that index.
private class ContentTypeFunction(
  private val contentType: (Any?) -> Any?,
  private val items: List<Any?>,
) : (Int) -> Any? {
  /**
   * The index must be below items.size, or get throws.
   */
  override fun invoke(index: Int): Any? {
    return contentType(items[index])
  }
}
