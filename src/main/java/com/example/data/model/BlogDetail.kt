package com.example.data.model

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

/** A single blog article. */
@Serializable
data class BlogDetail(
    val slug: String = "",
    val title: String = "",
    val summary: String = "",
    val category: String = "",
    val date: String = "",
    val readMinutes: Int = 3,
    val image: String? = null,
    val url: String? = null,
    val takeaways: List<String> = emptyList(),
    val body: List<ArticleBlock> = emptyList(),
    val sources: List<JsonElement> = emptyList(),
)
