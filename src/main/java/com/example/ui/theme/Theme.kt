/*
 * The app's Material theme: the Pak palette mapped onto a light colour scheme, with the default
 * typography and shapes.
 */
package com.example.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable

private val PakColorScheme = lightColorScheme(
    primary = PakBluePrimary,
    onPrimary = PakWhite,
    secondary = PakBlueAccent,
    background = PakOffWhite,
    onBackground = PakTextPrimary,
    surface = PakWhite,
    onSurface = PakTextPrimary,
    error = PakErrorRed,
)

@Composable
fun PakEvTheme(content: @Composable () -> Unit) {
    MaterialTheme(colorScheme = PakColorScheme, content = content)
}
