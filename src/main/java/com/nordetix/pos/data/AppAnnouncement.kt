/*
 * Immutable value holding one announcement's text, button label and dismissible flag; data-class
 * equality compares every field.
 */
package com.nordetix.pos.data

data class AppAnnouncement(
    val id: String,
    val title: String,
    val message: String,
    val dismissible: Boolean,
    val buttonText: String
)
