/*
 * Immutable model for an action sheet: a required title, an optional subtitle and its ordered
 * actions.
 */
package com.example.ui.admin

internal data class ActionSheet(
    val title: String,
    val subtitle: String?,
    val actions: List<SheetAction>,
)
