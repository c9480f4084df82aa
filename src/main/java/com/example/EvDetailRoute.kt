/*
 * A serializable data class with a single slug string; equality and copy both use it.
 */
package com.example

import kotlinx.serialization.Serializable

@Serializable
data class EvDetailRoute(val slug: String)
