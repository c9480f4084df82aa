/*
 * Holds one tab's route, label, tag, and its selected and unselected icons.
 */
package com.example

import androidx.compose.ui.graphics.vector.ImageVector

data class TopLevelTab(
    val route: Any,
    val label: String,
    val selectedIcon: ImageVector,
    val unselectedIcon: ImageVector,
    val tag: String,
)
