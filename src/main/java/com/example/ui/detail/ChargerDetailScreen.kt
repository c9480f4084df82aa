/*
 * Shows the detail screen for one charger, driven by the view model's state flows. uiState,
 * favourite status and sign-in status are collected with the lifecycle and handed to the top bar
 * and body helpers. Feedback messages go through one snackbar host, and the view model is told to
 * clear them once shown. One remembered boolean state controls the booking sheet and is passed to
 * the body and the submit handler so they can read or change it.
 */
package com.example.ui.detail

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.ArrowBack
import androidx.compose.material.icons.outlined.Bookmark
import androidx.compose.material.icons.outlined.BookmarkBorder
import androidx.compose.material.icons.outlined.Share
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.material3.minimumInteractiveComponentSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableDoubleState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableDoubleStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.example.data.model.ChargerDetail
import com.example.data.model.PakEvConstants
import com.example.ui.components.ErrorStateCard
import com.example.ui.components.OfflineBanner
import com.example.ui.components.SkeletonCardList
import com.example.ui.theme.PakBluePrimary
import com.example.ui.theme.PakNavy
import com.example.ui.theme.PakOffWhite
import com.example.ui.theme.PakWhite
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

// Collects the view model state, shows a snackbar for pending feedback, lays out the
// scaffold and shows the booking sheet while it is open.
@Composable
fun ChargerDetailScreen(
    viewModel: ChargerDetailViewModel,
    onBack: () -> Unit,
    onAccountClick: () -> Unit,
) {
    val uiState = viewModel.uiState.collectAsStateWithLifecycle()
    val state by uiState
    val isFavorite = viewModel.isFavorite.collectAsStateWithLifecycle()
    val isSignedIn = viewModel.isSignedIn.collectAsStateWithLifecycle()
    val context = LocalContext.current
    val snackbar = remember { SnackbarHostState() }
    val bookingSheetOpenState = remember { mutableStateOf(false) }
    var bookingSheetOpen by bookingSheetOpenState
    // Show the watch feedback, or else the booking success message, once and then clear it.
    LaunchedEffect(state.actionMessage, state.bookingSuccessMessage) {
        // Watch feedback wins when both messages are set.
        val message = state.actionMessage ?: state.bookingSuccessMessage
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
        topBar = { screenContent(uiState, onBack, viewModel, isFavorite, context) },
    ) { innerPadding ->
        scaffoldContent(viewModel, context, isSignedIn, onAccountClick, uiState, bookingSheetOpenState, innerPadding)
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
            slotsLoading = state.isSlotsLoading,
            submitting = state.isBooking,
            bookingError = state.bookingError,
            fieldErrors = state.fieldErrors,
            onDismiss = { bookingSheetOpen = false },
            onSubmit = { bookingDate, timeSlot, durationHours, paymentMethod ->
                onBookingSubmit(viewModel, bookingSheetOpenState, bookingDate, timeSlot, durationHours, paymentMethod)
            },
        )
    }
}

/*
 * Shows one charger's details in a Material 3 scaffold: a top bar with back, save and share
 * actions, and a body that shows a loading skeleton, an error card with retry, or the detail
 * content. The view model's flows are collected as Compose State and passed unread to scaffoldContent
 * and the helpers, so the composables that read them recompose on each emission. Top-bar and body
 * actions go back to the view model or start Android intents for sharing and directions. Booking
 * goes through onBookClick, which either calls the sign-in callback or asks the model for booked
 * slots and updates a local MutableState.
 */

@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun screenContent(
    uiState: State<ChargerDetailUiState>, onBack: () -> Unit,
    model: ChargerDetailViewModel, saved: State<Boolean>, context: Context
) {
    TopAppBar(
        title = {
            Text(detailUiState(uiState).detail?.name ?: "Charger details", color = PakNavy, maxLines = 1, style = MaterialTheme.typography.titleMedium)
        },
        navigationIcon = {
            IconButton(onClick = onBack, modifier = Modifier.minimumInteractiveComponentSize().testTag("detail_back_button")) {
                Icon(Icons.AutoMirrored.Outlined.ArrowBack, contentDescription = "Back", tint = PakNavy)
            }
        },
        actions = {
            IconButton(onClick = remember(model) { { model.toggleFavorite() } }, modifier = Modifier.minimumInteractiveComponentSize().testTag("detail_favorite_button")) {
                // One isSaved(saved) result drives the icon, the description and the tint,
                // so all three switch together when the saved flow emits.
                Icon(if (isSaved(saved)) Icons.Outlined.Bookmark else Icons.Outlined.BookmarkBorder,
                    contentDescription = if (isSaved(saved)) "Remove saved charger" else "Save charger",
                    tint = if (isSaved(saved)) PakBluePrimary else PakNavy)
            }
            detailUiState(uiState).detail?.let { detail ->
                IconButton(onClick = remember(detail, context) { { shareCharger(context, detail) } }, modifier = Modifier.minimumInteractiveComponentSize()) {
                    // This button is composed only inside the let on a non-null detail, so
                    // shareCharger always receives a detail.
                    Icon(Icons.Outlined.Share, contentDescription = "Share charger", tint = PakNavy)
                }
            }
        },
        colors = TopAppBarDefaults.topAppBarColors(containerColor = PakOffWhite)
    )
}

/** Shares the charger's name, city, address and URL as plain text through the system chooser. */
private fun shareCharger(context: Context, detail: ChargerDetail) {
    // Address and URL lines are added only when present. For example, name "North Hub", city
    // "Springfield", a blank address and url "u" give "North Hub (Springfield)\nu".
    val text = buildString {
        append("${detail.name} (${detail.city})")
        if (detail.address.isNotBlank()) append("\n${detail.address}")
        // url is checked with isNullOrBlank, so a null and a blank value are both left out.
        // address is only checked for blank.
        if (!detail.url.isNullOrBlank()) append("\n${detail.url}")
    }
    val send = Intent(Intent.ACTION_SEND).apply {
        putExtra(Intent.EXTRA_TEXT, text)
        type = "text/plain"
    }
    context.startActivity(Intent.createChooser(send, "Share charger"))
}

@Composable
private fun scaffoldContent(
    model: ChargerDetailViewModel, context: Context,
    isSignedIn: State<Boolean>, onSignIn: () -> Unit,
    uiState: State<ChargerDetailUiState>, bookingOpen: MutableState<Boolean>,
    innerPadding: PaddingValues
) {
    // innerPadding from the Scaffold keeps the column clear of the top bar and snackbar area.
    Column(modifier = Modifier.fillMaxSize().padding(innerPadding)) {
        OfflineBanner(isOffline = detailUiState(uiState).isOffline)

        // Branch order matters. Loading wins over everything. The error card appears only when no
        // detail exists, so an error alongside an existing detail still shows the content. If no
        // branch matches, only the offline banner is shown.
        when {
            detailUiState(uiState).isLoading -> SkeletonCardList(count = 3)
            detailUiState(uiState).errorMessage != null && detailUiState(uiState).detail == null -> {
                // Retry calls loadDetail with true. Keying remember on model keeps the same lambda
                // across recompositions.
                ErrorStateCard(message = detailUiState(uiState).errorMessage!!, onRetry = remember(model) { { model.loadDetail(true) } })
            }
            detailUiState(uiState).detail != null -> {
                val detail = detailUiState(uiState).detail!!
                // Each callback lambda is remembered against the values it captures. For example,
                // onDirections is rebuilt when detail changes, so it always uses the current
                // coordinates.
                ChargerDetailContent(
                    detail = detail, chargerWatching = detailUiState(uiState).isWatching, chargerWatchLoading = detailUiState(uiState).isActionLoading,
                    onDirections = remember(detail, context) { { openDirections(context, detail) } },
                    onBookCharger = remember(isSignedIn, onSignIn, model) { { onBookClick(model, onSignIn, isSignedIn, bookingOpen) } },
                    onToggleChargerWatch = remember(model, onSignIn) { { model.toggleWatch(onSignIn) } }
                )
            }
        }
    }
}

/**
 * Opens directions to the charger: the charger's directions URL when it is
 * present and not blank, otherwise a coordinate-based Google Maps search.
 * Any failure to start the activity is ignored.
 */
private fun openDirections(context: Context, detail: ChargerDetail) {
    // takeIf turns a blank URL into null so the elvis fallback applies. For example, directionsUrl
    // "" with lat 31.5 and lng 74.3 gives a search URL ending in query=31.5,74.3.
    val uri = detail.directionsUrl?.takeIf { it.isNotBlank() }
        ?: "https://www.google.com/maps/search/?api=1&query=${detail.lat},${detail.lng}"
    // Any exception from startActivity, such as no installed app handling the URI, is discarded by
    // runCatching.
    runCatching {
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(uri))
        context.startActivity(intent)
    }
}

/** Calls onSignIn when the gate state is false; otherwise loads booked slots and opens the booking sheet. */
private fun onBookClick(model: ChargerDetailViewModel, onSignIn: () -> Unit, isSignedIn: State<Boolean>, bookingOpen: MutableState<Boolean>) {
    // In the open branch, loadBookedSlots is called before setBookingOpen. The slot request
    // therefore starts in the same click that asks for the sheet.
    if (!readIsSignedIn(isSignedIn)) onSignIn() else { model.loadBookedSlots(); setBookingOpen(bookingOpen, true) }
}

private fun onBookingSubmit(model: ChargerDetailViewModel, bookingOpen: MutableState<Boolean>, date: String, time: String, durationHours: Double, paymentMethod: String) {
    // setBookingOpen(bookingOpen, false) is passed as the trailing lambda. It runs only when
    // submitBooking invokes it, so the sheet state is changed by the model's completion path, not
    // at submit time.
    model.submitBooking(date, time, durationHours, paymentMethod) { setBookingOpen(bookingOpen, false) }
}

/*
 * Gathers a charging booking in a modal sheet. It builds a week of dates, half-hour start times
 * and the charger's allowed payment methods, and keeps the user's picks in Compose state. It
 * passes those state holders to the sheet content, so every change recomposes here and
 * refreshes the cost estimate.
 */
// Booking bottom sheet: builds the date, time and payment choices and hands them,
// with the sheet's state, to the sheet content.
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun BookingBottomSheet(
    detail: ChargerDetail,
    slotLabels: List<String>,
    slotsLoading: Boolean,
    submitting: Boolean,
    bookingError: String?,
    fieldErrors: Map<String, List<String>>,
    onDismiss: () -> Unit,
    onSubmit: (date: String, time: String, durationHours: Double, paymentMethod: String) -> Unit
) {
    // Remembered without keys, so the seven date entries are built once, when the sheet first
    // composes.
    val dateOptions = remember {
        val isoFmt = SimpleDateFormat("yyyy-MM-dd", Locale.US)
        val labelFmt = SimpleDateFormat("EEE, d MMM", Locale.US)
        val cal = Calendar.getInstance()
        (0..6).map { add ->
            val c = cal.clone() as Calendar
            // Each entry clones cal, so every offset counts from the same starting day and cal
            // itself stays unchanged.
            c.add(Calendar.DAY_OF_YEAR, add)
            val label = when (add) {
                0 -> "Today"; 1 -> "Tomorrow"; else -> labelFmt.format(c.time)
            }
            // The first element is the yyyy-MM-dd value held in dateState; the second is
            // display text only.
            isoFmt.format(c.time) to label
        }
    }
    // Hours 6 to 22 with two slots each give 34 times, from "06:00" to "22:30".
    val timeOptions = remember {
        (6..22).flatMap { h ->
            val hh = h.toString().padStart(2, '0')
            listOf("$hh:00", "$hh:30")
        }
    }

    // Keeps the charger options whose lowercased id is in the booking list, using the id when the
    // label is blank; if none match, the whole booking list is used instead.
    val paymentList = remember(detail.paymentOptions) {
        val allowedPayIds = PakEvConstants.BOOKING_PAYMENT_METHODS.map { it.first }.toSet()
        detail.paymentOptions
            .filter { it.id.lowercase(Locale.ROOT) in allowedPayIds }
            .map { it.id.lowercase(Locale.ROOT) to it.label.ifBlank { it.id } }
            .ifEmpty { PakEvConstants.BOOKING_PAYMENT_METHODS }
    }

    val dateState = remember { mutableStateOf(dateOptions.first().first) }
    val timeState = remember { mutableStateOf("10:00") }
    val durationState = remember { mutableDoubleStateOf(2.0) }
    val durationHours by durationState
    // Ids are lowercased above, so the selection matches the first element of each pair.
    val paymentState = remember { mutableStateOf(paymentList.first().first) }

    // Estimated cost for the selected duration; non-hourly prices assume 7.4 kW
    // when the power is unknown, capped at 22 kW.
    val estimatedCost = remember(detail.price, detail.powerKw, durationHours) {
        val p = detail.price ?: return@remember null
        // Example: amount 50 per hour for 2.0 hours gives 100.0.
        if (p.per.equals("hour", ignoreCase = true)) p.amount * durationHours
        else {
            // Example: amount 60 with powerKw 50 is capped at 22, so 2 hours gives 60 × 22 × 2 =
            // 2640.
            val kw = (detail.powerKw ?: 7.4).coerceAtMost(22.0)
            p.amount * kw * durationHours
        }
    }

    ModalBottomSheet(onDismissRequest = onDismiss, containerColor = PakWhite) {
        // The content gets only values and state holders, so all selection state stays owned by this
        // function.
        BookingBottomSheetContent(
            detail = detail,
            fieldErrors = fieldErrors,
            errorMessage = bookingError,
            isLoading = submitting,
            onConfirm = onSubmit,
            isChecking = slotsLoading,
            bookedRanges = slotLabels,
            dateOptions = dateOptions,
            dateState = dateState,
            timeSlots = timeOptions,
            timeState = timeState,
            durationState = durationState,
            paymentOptions = paymentList,
            paymentState = paymentState,
            estimatedCost = estimatedCost,
        )
    }
}
/*
 * Booking text-field handlers store each edit in its own Compose state holder, and submission
 * reads the four holders back and hands them to the confirm callback. The read helpers return a
 * State's current value, so reading them during composition ties the caller to later changes.
 */

// Input handlers for the booking bottom sheet's text fields.
private fun onDateTextChange(value: String, state: MutableState<String>) {
    setDateText(state, value)
}

private fun onTimeTextChange(value: String, state: MutableState<String>) {
    setTimeText(state, value)
}

private fun onNotesChange(value: String, state: MutableState<String>) {
    setNotes(state, value)
}

// Forwards the collected booking values to the confirm callback.
private fun submitBooking(
    onConfirm: (String, String, Double, String) -> Unit,
    dateState: MutableState<String>,
    timeState: MutableState<String>,
    kwState: MutableDoubleState,
    notesState: MutableState<String>
) {
    // Argument order must match the callback's date, time, kW, notes parameters; swapping date and
    // time would still compile because both are strings.
    onConfirm(
        readDateText(dateState),
        readTimeText(timeState),
        readKwRequested(kwState),
        readNotes(notesState)
    )
}

private fun detailUiState(state: State<ChargerDetailUiState>): ChargerDetailUiState {
    return state.value
}

private fun readIsLoading(state: State<Boolean>): Boolean {
    return state.value
}

private fun readIsOffline(state: State<Boolean>): Boolean {
    return state.value
}

private fun setDateText(state: MutableState<String>, s: String) {
    state.value = s
}

private fun setTimeText(state: MutableState<String>, s: String) {
    state.value = s
}

/**
 * Writes doubleValue rather than value, so the requested kW stays a primitive double without
 * boxing.
 */
private fun setKwRequested(state: MutableDoubleState, d: Double) {
    state.doubleValue = d
}

private fun setNotes(state: MutableState<String>, s: String) {
    state.value = s
}

private fun isSaved(state: State<Boolean>): Boolean {
    return state.value
}

private fun readIsSignedIn(state: State<Boolean>): Boolean {
    return state.value
}

private fun setBookingOpen(state: MutableState<Boolean>, open: Boolean) {
    state.value = open
}

private fun readDateText(state: MutableState<String>): String {
    return state.value
}

private fun readTimeText(state: MutableState<String>): String {
    return state.value
}

private fun readKwRequested(state: MutableDoubleState): Double {
    return state.doubleValue
}

private fun readNotes(state: MutableState<String>): String {
    return state.value
}
