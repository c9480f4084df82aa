/*
 * Suspends while showing a fixed prompt to sign in before adding a charger.
 */
package com.example

import androidx.compose.material3.SnackbarHostState

suspend fun showSignInToAddChargerSnackbar(snackbarHostState: SnackbarHostState) {
    snackbarHostState.showSnackbar("Sign in to add your charger")
}
