/*
 * Holds one blog listing entry; absent fields decode to defaults, readMinutes to 3 and image and
 * url to null.
 */
package com.example.data.model

import kotlinx.serialization.Serializable

@Serializable
data class BlogSummary(
    val slug: String = "",
    val title: String = "",
    val summary: String = "",
    val category: String = "",
    val date: String = "",
    val readMinutes: Int = 3,
    val image: String? = null,
    val url: String? = null
)
