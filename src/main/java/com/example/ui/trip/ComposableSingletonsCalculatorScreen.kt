/*
 * Keeps a single back-arrow icon lambda, tinted PakBluePrimary, for the calculator screen to
 * reuse.
 */
package com.example.ui.trip

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import com.example.ui.theme.PakBluePrimary

// Shared composable lambda for the calculator screen's back icon.
object ComposableSingletonsCalculatorScreen {

    /**
     * One shared instance; the auto-mirrored arrow flips in right-to-left layouts.
     */
    val backIconLambda: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.AutoMirrored.Rounded.ArrowBack,
            contentDescription = "Back",
            tint = PakBluePrimary,
        )
    }
}
