/*
 * Holds a label, icon and route string, with data-class value equality and copy().
 */
package com.nordetix.pos.ui.screens

import androidx.compose.ui.graphics.vector.ImageVector

data class HomeTile(
    val label: String,
    val icon: ImageVector,
    val route: String,
)
