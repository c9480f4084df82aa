/*
 * Shows one charger's details in a Material 3 scaffold: a top bar with back, save and share
 * actions, and a body that shows a loading skeleton, an error card with retry, or the detail
 * content. The view model's flows are collected as Compose State and passed unread to DetailBody
 * and the helpers, so the composables that read them recompose on each emission. Top-bar and body
 * actions go back to the view model or start Android intents for sharing and directions. Booking
 * goes through onBookClick, which either calls the sign-in callback or asks the model for booked
 * slots and updates a local MutableState.
 */
package com.example.ui.detail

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
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.material3.minimumInteractiveComponentSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.lifecycle.viewmodel.compose.viewModel
import com.example.data.model.ChargerDetail
import com.example.ui.components.ErrorStateCard
import com.example.ui.components.OfflineBanner
import com.example.ui.components.SkeletonCardList
import com.example.ui.theme.PakBluePrimary
import com.example.ui.theme.PakNavy
import com.example.ui.theme.PakOffWhite

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ChargerDetailScreen(
    onBack: () -> Unit,
    onSignIn: () -> Unit,
    viewModel: ChargerDetailViewModel? = null
) {
    // A model passed in by the caller is used as-is. Without one, the Compose viewModel() helper
    // returns the instance scoped to the current ViewModelStoreOwner, so the same model survives
    // recomposition.
    val model = viewModel ?: viewModel<ChargerDetailViewModel>()
    val context = LocalContext.current
    val uiState = model.uiState.collectAsState()
    val saved = model.isSaved.collectAsState()
    val showBooking = model.showBooking.collectAsState()
    // Seeded once from showBooking's value at first composition. The remember has no key, so later
    // emissions of showBooking do not reset it. It is handed to setBookingOpen by onBookClick and
    // onSubmitBooking.
    val setShowBooking = remember { mutableStateOf(showBooking.value) }
    val snackbarHostState = remember { SnackbarHostState() }

    // One-shot messages flow through a SnackbarHost owned by this Scaffold.
    LaunchedEffect(model, snackbarHostState) {
        // collect suspends for the life of the effect, and showSnackbar suspends until each
        // message is dismissed or times out. Messages therefore appear one after another instead
        // of overlapping. The effect restarts if model or snackbarHostState changes.
        model.messages.collect { message -> snackbarHostState.showSnackbar(message) }
    }

    Scaffold(
        snackbarHost = { SnackbarHost(snackbarHostState) },
        containerColor = MaterialTheme.colorScheme.background,
        topBar = {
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
    ) { innerPadding ->
        DetailBody(
            model = model, context = context, showBooking = showBooking,
            onSignIn = onSignIn, uiState = uiState, setShowBooking = setShowBooking,
            innerPadding = innerPadding
        )
    }
}

/** Shares the charger's name, city, address and URL as plain text through the system chooser. */
private fun shareCharger(context: android.content.Context, detail: ChargerDetail) {
    // Address and URL lines are added only when present. For example, name "North Hub", city
    // "Springfield", a blank address and url "u" give "North Hub (Springfield)\nu".
    val text = buildString {
        append("${detail.name} (${detail.city})")
        if (detail.address.isNotBlank()) append("\n${detail.address}")
        // url is checked with isNullOrBlank, so a null and a blank value are both left out.
        // address is only checked for blank.
        if (!detail.url.isNullOrBlank()) append("\n${detail.url}")
    }
    val send = android.content.Intent(android.content.Intent.ACTION_SEND).apply {
        putExtra(android.content.Intent.EXTRA_TEXT, text)
        type = "text/plain"
    }
    context.startActivity(android.content.Intent.createChooser(send, "Share charger"))
}

@Composable
private fun DetailBody(
    model: ChargerDetailViewModel, context: android.content.Context,
    showBooking: State<Boolean>, onSignIn: () -> Unit,
    uiState: State<ChargerDetailUiState>, setShowBooking: MutableState<Boolean>,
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
                    detail = detail, watching = detailUiState(uiState).isWatching, watchLoading = detailUiState(uiState).watchLoading,
                    onDirections = remember(detail, context) { { openDirections(context, detail) } },
                    onBook = remember(showBooking, onSignIn, model) { { onBookClick(model, onSignIn, showBooking, setShowBooking) } },
                    onWatch = remember(model, onSignIn) { { model.toggleWatch(onSignIn) } }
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
private fun openDirections(context: android.content.Context, detail: ChargerDetail) {
    // takeIf turns a blank URL into null so the elvis fallback applies. For example, directionsUrl
    // "" with lat 31.5 and lng 74.3 gives a search URL ending in query=31.5,74.3.
    val uri = detail.directionsUrl?.takeIf { it.isNotBlank() }
        ?: "https://www.google.com/maps/search/?api=1&query=${detail.lat},${detail.lng}"
    // Any exception from startActivity, such as no installed app handling the URI, is discarded by
    // runCatching.
    runCatching {
        val intent = android.content.Intent(android.content.Intent.ACTION_VIEW, android.net.Uri.parse(uri))
        context.startActivity(intent)
    }
}

/** Calls onSignIn when the gate state is false; otherwise loads booked slots and opens the booking sheet. */
private fun onBookClick(model: ChargerDetailViewModel, onSignIn: () -> Unit, showBooking: State<Boolean>, setShowBooking: MutableState<Boolean>) {
    // In the open branch, loadBookedSlots is called before setBookingOpen. The slot request
    // therefore starts in the same click that asks for the sheet.
    if (!isBookingOpen(showBooking)) onSignIn() else { model.loadBookedSlots(); setBookingOpen(setShowBooking, true) }
}

private fun onSubmitBooking(model: ChargerDetailViewModel, bookingOpen: MutableState<Boolean>, date: String, time: String, amount: Double, paymentMethod: String) {
    // setBookingOpen(bookingOpen, false) is passed as the trailing lambda. It runs only when
    // submitBooking invokes it, so the sheet state is changed by the model's completion path, not
    // at submit time.
    model.submitBooking(date, time, amount, paymentMethod) { setBookingOpen(bookingOpen, false) }
}
