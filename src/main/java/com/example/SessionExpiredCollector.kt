/*
 * Each emitted signal navigates to the account screen, with launchSingleTop avoiding a duplicate
 * on top, and then suspends while a session-expired snackbar is shown.
 */
package com.example

import androidx.compose.material3.SnackbarHostState
import androidx.navigation.NavGraph.Companion.findStartDestination
import androidx.navigation.NavHostController
import kotlinx.coroutines.flow.FlowCollector

class SessionExpiredCollector(
    private val navController: NavHostController,
    private val snackbarHostState: SnackbarHostState,
) : FlowCollector<Unit> {
    override suspend fun emit(value: Unit) {
        navController.navigate(AccountRoute) {
            // The tab bar's flags, so the Map tab still leads back to the map.
            popUpTo(navController.graph.findStartDestination().id) { saveState = true }
            launchSingleTop = true
            restoreState = true
        }
        // Because showSnackbar suspends until dismissal, the next emission waits.
        snackbarHostState.showSnackbar("Session expired. Please sign in again.")
    }
}
