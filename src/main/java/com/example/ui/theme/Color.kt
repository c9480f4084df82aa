/*
 * The app's colour palette as plain top-level values, so they can be read inside and outside
 * composition. Text colours stay readable on the white, off-white and soft surfaces, and white
 * stays readable on the primary, brand and navy colours.
 */
package com.example.ui.theme

import androidx.compose.ui.graphics.Color

val PakBluePrimary = Color(0xFF0A66C2)
val PakBlueAccent = Color(0xFF5856D6)
val PakBlueSoftSurface = Color(0xFFE7F0FB)
val PakNavy = Color(0xFF0B1F3A)
val PakLogoNavy = Color(0xFF0A2540)
val PakBrand = Color(0xFF0F766E)
val PakWhite = Color(0xFFFFFFFF)
val PakOffWhite = Color(0xFFF2F2F7)
val PakFill = Color(0xFFE3E3E8)
val PakDivider = Color(0xFFD8D8DE)
val PakTextPrimary = Color(0xFF1C1C1E)
val PakTextSecondary = Color(0xFF3C3C43)
val PakTextMuted = Color(0xFF6B6B73)
val PakErrorRed = Color(0xFFC62828)
val PakErrorSoft = Color(0xFFFDECEA)
val PakAmberWarning = Color(0xFFB45309)
val PakAmberSoft = Color(0xFFFFF4E0)
val PakStatusFreeDot = Color(0xFF15803D)
