package com.example.ui.trip

internal data class Vehicle(
    val label: String,
    val kmPerLitre: Int,
    val kwhPer100: Int,
    val km: Int
)
