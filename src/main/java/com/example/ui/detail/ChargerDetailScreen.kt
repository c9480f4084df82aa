/*
 * Shows the detail screen for one charger, driven by the view model's state flows. uiState,
 * favourite status and sign-in status are collected with the lifecycle and handed to the top bar
 * and body helpers. Feedback messages go through one snackbar host, and the view model is told to
 * clear them once shown. One remembered boolean state controls the booking sheet and is passed to
 * the body and the submit handler so they can read or change it.
 */
package com.example.ui.detail

import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.example.ui.theme.PakOffWhite

// Collects the view model state, shows a snackbar for pending feedback, lays out the
// scaffold and shows the booking sheet while it is open.
@Composable
fun ChargerDetailScreen(
    viewModel: ChargerDetailViewModel,
    onBack: () -> Unit,
    onRequireSignIn: () -> Unit,
) {
    val state by viewModel.uiState.collectAsStateWithLifecycle()
    val isFavorite by viewModel.isFavorite.collectAsStateWithLifecycle()
    val isSignedIn by viewModel.isSignedIn.collectAsStateWithLifecycle()
    val context = LocalContext.current
    val snackbar = remember { SnackbarHostState() }
    val bookingSheetOpenState = remember { mutableStateOf(false) }
    var bookingSheetOpen by bookingSheetOpenState
    // Show the watch feedback, or else the booking success message, once and then clear it.
    LaunchedEffect(state.watchFeedback, state.bookingSuccessMessage) {
        // Watch feedback wins when both messages are set.
        val message = state.watchFeedback ?: state.bookingSuccessMessage
        if (message != null) {
            // showSnackbar suspends until the snackbar is dismissed, so clearFeedback runs only
            // afterwards; if either key changes first, this effect is cancelled and restarted with
            // the new message.
            snackbar.showSnackbar(message)
            viewModel.clearFeedback()
        }
    }
    Scaffold(
        containerColor = PakOffWhite,
        snackbarHost = { SnackbarHost(snackbar) },
        topBar = { screenContent(state, onBack, viewModel, isFavorite, context) },
    ) { innerPadding ->
        scaffoldContent(viewModel, context, isSignedIn, onRequireSignIn, state, bookingSheetOpenState, innerPadding)
    }
    // If detail turns null, the sheet leaves composition but the open flag stays true, so it
    // reappears once detail loads again.
    if (bookingSheetOpen && state.detail != null) {
        val detail = state.detail!!
        val slotLabels = state.bookedSlots.map { "${it.startAt} – ${it.endAt}" }
        // Dismissing only resets the flag, while submitting passes the shared state to
        // onBookingSubmit.
        BookingBottomSheet(
            detail = detail,
            slotLabels = slotLabels,
            slotsLoading = state.slotsLoading,
            submitting = state.bookingSubmitting,
            bookingError = state.bookingError,
            fieldErrors = state.bookingFieldErrors,
            onDismiss = { bookingSheetOpen = false },
            onSubmit = { bookingDate, timeSlot, durationHours, paymentMethod ->
                onBookingSubmit(viewModel, bookingSheetOpenState, bookingDate, timeSlot, durationHours, paymentMethod)
            },
        )
    }
}
