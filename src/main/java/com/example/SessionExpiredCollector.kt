/*
 * Each emitted signal navigates to the account screen, with launchSingleTop avoiding a duplicate
 * on top, and then suspends while a session-expired snackbar is shown.
 */
package com.example

import androidx.compose.material3.SnackbarHostState
import androidx.navigation.NavHostController
import kotlinx.coroutines.flow.FlowCollector

class SessionExpiredCollector(
    private val navController: NavHostController,
    private val snackbarHostState: SnackbarHostState,
) : FlowCollector<Unit> {
    override suspend fun emit(value: Unit) {
        navController.navigate(AccountRoute) { launchSingleTop = true }
        // Because showSnackbar suspends until dismissal, the next emission waits.
        snackbarHostState.showSnackbar("Session expired. Please sign in again.")
    }
}
