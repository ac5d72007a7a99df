package com.nordetix.pos.ui.screens

// Maps a lazy list index to the key of the item at that position.
private fun ItemKeyAt(key: (Any) -> Any, items: List<Any>): (Int) -> Any = { idx -> key(items[idx]) }
