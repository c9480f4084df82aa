/*
 * A charger record with location, pricing, status and a nested AdminPerson host, serialized
 * through kotlinx.serialization.
 */
package com.example.data.model

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so input missing any field still decodes: strings become empty,
 * optional values null, and isAvailable true.
 */
@Serializable
data class AdminCharger(
    val id: String = "",
    val title: String = "",
    val city: String = "",
    val address: String = "",
    val kind: String? = null,
    val powerKw: Double? = null,
    val price: Double? = null,
    val pricingMode: String? = null,
    val status: String = "",
    val isAvailable: Boolean = true,
    val source: String? = null,
    val createdAt: String = "",
    val host: AdminPerson = AdminPerson()
)
