/*
 * Serializable variant; absent fields take their defaults, and price accepts any JSON value.
 */
package com.example.data.model

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

@Serializable
data class EvVariant(
    val name: String = "",
    val price: JsonElement? = null,
    val note: String? = null
)
