/*
 * Partial profile update; null fields are left out of the request and stay unchanged.
 */
package com.example.data.model

import kotlinx.serialization.Serializable

@Serializable
data class UpdateProfileRequest(
    val name: String? = null,
    val phone: String? = null
)
