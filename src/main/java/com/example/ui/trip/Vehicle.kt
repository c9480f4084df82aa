package com.example.ui.trip

// ─── Data ────────────────────────────────────────────────────────────────────

internal data class Vehicle(
    val label: String,
    val kmPerLitre: Int,
    val kwhPer100: Int,
    val km: Int
)
