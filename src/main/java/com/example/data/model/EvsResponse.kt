/*
 * Holds a total count and an EvSummary list; missing keys decode as zero and empty.
 */
package com.example.data.model

import kotlinx.serialization.Serializable

@Serializable
data class EvsResponse(
    val total: Int = 0,
    val data: List<EvSummary> = emptyList()
)
