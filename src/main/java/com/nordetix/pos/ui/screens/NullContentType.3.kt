package com.nordetix.pos.ui.screens

// Default content type for list items: always null.
private object NullContentType : (Any?) -> Void? {
  /**
   * Every item gets the same null type, so no item is told apart by type.
   */
  override fun invoke(item: Any?): Void? {
    return null
  }
}
