/*
 * Decodes a page of blog summaries; absent fields default to zero and empty.
 */
package com.example.data.model

import kotlinx.serialization.Serializable

@Serializable
data class BlogResponse(
    val total: Int = 0,
    val data: List<BlogSummary> = emptyList()
)
