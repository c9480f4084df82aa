package com.example.ui.trip

// ─── Data ────────────────────────────────────────────────────────────────────

private data class Vehicle(
    val label: String,
    val kmPerLitre: Int,
    val kwhPer100: Int,
    val km: Int
)
