/*
 * Serializable content block whose fields all default, so sparse JSON decodes; items stay raw
 * JsonElement values.
 */
package com.example.data.model

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

@Serializable
data class ArticleBlock(
    val t: String = "p",
    val text: String? = null,
    val items: List<JsonElement> = emptyList(),
    val tone: String? = null,
    val title: String? = null
)
