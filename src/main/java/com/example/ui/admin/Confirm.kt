/*
 * Immutable bundle of a title, body and button text with a callback.
 */
package com.example.ui.admin

internal data class Confirm(val title: String, val body: String, val button: String, val run: () -> Unit)
