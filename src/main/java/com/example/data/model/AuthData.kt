/*
 * Serializable auth payload whose fields all default, so absent JSON keys still decode.
 */
package com.example.data.model

import kotlinx.serialization.Serializable

@Serializable
data class AuthData(
    val token: String = "",
    val expiresAt: String? = null,
    val userId: String? = null
)
