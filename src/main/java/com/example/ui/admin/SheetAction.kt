/*
 * Immutable sheet entry: a label, a destructive flag that defaults to false, and a callback.
 */
package com.example.ui.admin

internal data class SheetAction(val label: String, val destructive: Boolean = false, val run: () -> Unit)
