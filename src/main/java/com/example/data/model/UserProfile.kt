/*
 * Serializable profile of the signed-in user: who they are, whether they host chargers or run the
 * admin panel, and how many alerts they have not read yet.
 */
package com.example.data.model

import kotlinx.serialization.Serializable

@Serializable
data class UserProfile(
    val id: String = "",
    val name: String = "",
    val email: String = "",
    val phone: String = "",
    val isHost: Boolean = false,
    val isAdmin: Boolean = false,
    val unreadAlerts: Int = 0
)
