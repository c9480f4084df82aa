/*
 * Holds one tab's key, label, normal and selected icons, and badge count, which defaults to 0.
 */
package com.example.ui.components

import androidx.compose.ui.graphics.vector.ImageVector

data class IosTab(
    val key: String,
    val label: String,
    val icon: ImageVector,
    val selectedIcon: ImageVector,
    val badge: Int = 0
)
