/*
 * Wraps a list of chargers with total, limit and offset paging counts; missing fields take
 * defaults.
 */
package com.example.data.model

import kotlinx.serialization.Serializable

@Serializable
data class ChargersResponse(
    val total: Int = 0,
    val limit: Int = 50,
    val offset: Int = 0,
    val data: List<Charger> = emptyList(),
)
