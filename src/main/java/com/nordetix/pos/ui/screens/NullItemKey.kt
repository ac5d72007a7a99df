package com.nordetix.pos.ui.screens

// Default per-item lookup for lazy list items: always yields null.
private val NullItemKey: (Any) -> Any? = { null }
