package com.example.ui.admin

import com.example.data.model.AdminBooking
import com.example.data.model.AdminCharger
import com.example.data.model.AdminOverview
import com.example.data.model.AdminReview
import com.example.data.model.AdminSupportItem
import com.example.data.model.AdminSupportThread
import com.example.data.model.AdminUser

/** UI state of the admin screen. */
data class AdminUiState(
    val overview: AdminOverview? = null,
    val section: AdminSection = AdminSection.CHARGERS,
    val query: String = "",
    val chargerStatus: String = "pending",
    val chargers: List<AdminCharger> = emptyList(),
    val users: List<AdminUser> = emptyList(),
    val bookings: List<AdminBooking> = emptyList(),
    val reviews: List<AdminReview> = emptyList(),
    val supportThreads: List<AdminSupportItem> = emptyList(),
    val overviewLoading: Boolean = true,
    val loading: Boolean = false,
    val errorMessage: String? = null,
    val unauthorized: Boolean = false,
    val toast: String? = null,
    val thread: AdminSupportThread? = null,
    val threadLoading: Boolean = false,
    val replying: Boolean = false,
)
