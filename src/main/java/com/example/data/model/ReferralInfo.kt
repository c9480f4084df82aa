package com.example.data.model

import kotlinx.serialization.Serializable

/** The referral programme. */
@Serializable
data class ReferralInfo(
    val code: String = "",
    val inviteUrl: String = "",
    val joined: Int = 0,
    val drivers: Int = 0,
    val charged: Int = 0,
    val hosts: Int = 0
)
