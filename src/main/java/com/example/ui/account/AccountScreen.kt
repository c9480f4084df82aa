/*
 * The Account tab. Signed out it shows AuthScreen, which is also where invite links and an expired
 * session land. Signed in it shows the dashboard from AccountViewModel.uiState: profile with its
 * edit dialog, alerts, the driver's bookings with their actions and review dialog, the watchlist,
 * the hosting and admin entry points and sign-out. Each one-time banner the view model sets is
 * shown in a snackbar and consumed at once.
 */
package com.example.ui.account

import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.AdminPanelSettings
import androidx.compose.material.icons.outlined.Star
import androidx.compose.material.icons.outlined.StarBorder
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.example.data.model.BookingItem
import com.example.data.model.UserProfile
import com.example.ui.account.ComposableSingletonsAccountScreen as Parts
import com.example.ui.components.ErrorStateCard
import com.example.ui.components.IosInsetGroup
import com.example.ui.components.IosLargeTitle
import com.example.ui.components.IosRow
import com.example.ui.components.IosSectionHeader
import com.example.ui.components.SkeletonCardList
import com.example.ui.theme.PakBluePrimary
import com.example.ui.theme.PakNavy
import com.example.ui.theme.PakOffWhite
import com.example.ui.theme.PakTextMuted
import com.example.ui.theme.PakTextPrimary
import kotlinx.coroutines.launch

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun AccountScreen(
    viewModel: AccountViewModel,
    onChargerClick: (String) -> Unit,
    onHostClick: () -> Unit,
    onCreateClick: () -> Unit,
    onAboutClick: () -> Unit,
    onAdminClick: () -> Unit,
) {
    // The sign-in flag is read before anything else. When signed out, the tab goes to AuthScreen
    // and returns before any dashboard state is remembered, so the edit and review flags below
    // start fresh after each sign-in.
    val isSignedIn by viewModel.isSignedIn.collectAsStateWithLifecycle()
    if (!isSignedIn) {
        AuthScreen(viewModel, onOpenAbout = onAboutClick)
        return
    }
    // Every section below reads this one state object. collectAsStateWithLifecycle stops
    // collecting while the screen's lifecycle is below STARTED.
    val state by viewModel.uiState.collectAsStateWithLifecycle()
    val snackbar = remember { SnackbarHostState() }
    // The scope belongs to this composition, so a snackbar still showing is cancelled when the
    // signed-in screen leaves.
    val scope = rememberCoroutineScope()
    // Opens the profile dialog, but the dialog needs a loaded profile too, so setting this before
    // the profile arrives shows nothing until it does.
    var editing by remember { mutableStateOf(false) }
    // The booking whose review dialog is open, with null meaning closed. Its id is what
    // submitReview receives.
    var reviewing by remember { mutableStateOf<BookingItem?>(null) }

    // The snackbar runs in its own scope, so consuming the banner at once doesn't cancel it.
    LaunchedEffect(state.banner) {
        // The effect restarts whenever the banner value changes, and a null banner ends it at
        // once.
        val banner = state.banner ?: return@LaunchedEffect
        // showSnackbar suspends until the snackbar is dismissed, and SnackbarHostState shows one
        // at a time, so banners that arrive close together are queued.
        scope.launch { snackbar.showSnackbar(banner) }
        viewModel.consumeBanner()
    }

    // The snackbar host sits in this Box beside the pull-to-refresh area, so it stays at the
    // bottom instead of scrolling with the content.
    Box(Modifier.fillMaxSize().background(PakOffWhite)) {
        // The pull gesture passes isPullRefresh = true, while the error card's retry passes only
        // forceRefresh, so the view model can tell the two callers apart.
        PullToRefreshBox(
            isRefreshing = state.isRefreshing,
            onRefresh = { viewModel.loadAccountData(forceRefresh = true, isPullRefresh = true) },
            modifier = Modifier.fillMaxSize(),
        ) {
            // Status-bar padding comes before verticalScroll, so the top inset is kept while
            // scrolling and the content never starts under the status bar.
            Column(
                Modifier
                    .fillMaxSize()
                    .windowInsetsPadding(WindowInsets.statusBars)
                    .verticalScroll(rememberScrollState())
                    .padding(bottom = 24.dp)
            ) {
                // Sign-out goes straight to the view model with no confirmation step.
                IosLargeTitle("Account", trailing = {
                    IconButton(onClick = onAboutClick, content = Parts.aboutIcon)
                    IconButton(onClick = { viewModel.signOut() }, content = Parts.signOutIcon)
                })
                // Copied into a local so the null check below smart-casts it; a property read
                // through the state delegate cannot be smart-cast.
                val profile = state.profile
                // The order matters: a profile wins over an error, so a failed refresh that still
                // has a profile keeps the dashboard. The error card shows only when there is no
                // profile, and the skeleton shows when there is neither a profile nor an error.
                when {
                    profile != null -> Dashboard(
                        profile, state, viewModel, onChargerClick, onHostClick, onCreateClick, onAdminClick,
                        onEdit = { editing = true }, onReview = { reviewing = it },
                    )
                    // The !! is needed because profileError is read through the delegate and
                    // cannot be smart-cast after the null check.
                    state.profileError != null -> ErrorStateCard(state.profileError!!) {
                        viewModel.loadAccountData(forceRefresh = true)
                    }
                    else -> SkeletonCardList(count = 3)
                }
            }
        }
        SnackbarHost(snackbar, Modifier.align(Alignment.BottomCenter))
    }

    // Read again here because the dialogs sit outside the Column scope where the first copy lives.
    val profile = state.profile
    if (editing && profile != null) {
        // These remember calls sit inside the if, so they are dropped when the dialog closes.
        // Reopening the dialog seeds the fields from the profile as it is then, not from an
        // earlier draft.
        var name by remember { mutableStateOf(profile.name) }
        var phone by remember { mutableStateOf(profile.phone) }
        // Save only closes the dialog through the callback given to updateProfile, so on failure
        // it stays open with the edits. The button is disabled while isFormSubmitting is true, so
        // a second tap cannot send a duplicate request.
        AlertDialog(
            onDismissRequest = { editing = false },
            title = Parts.editProfileTitle,
            text = {
                Column {
                    OutlinedTextField(name, { name = it }, label = Parts.profileNameLabel, singleLine = true,
                        modifier = Modifier.testTag("profile_name_input"))
                    OutlinedTextField(phone, { phone = it }, label = Parts.profilePhoneLabel, singleLine = true,
                        modifier = Modifier.testTag("profile_phone_input"))
                }
            },
            confirmButton = {
                TextButton(
                    onClick = { viewModel.updateProfile(name, phone) { editing = false } },
                    enabled = !state.isFormSubmitting,
                    content = Parts.profileSaveLabel,
                )
            },
            dismissButton = { TextButton(onClick = { editing = false }, content = Parts.editProfileCancelLabel) },
        )
    }

    // Rating starts at 5 and the comment starts empty. Both are remembered only while a booking is
    // being reviewed, so each new review dialog starts from these defaults.
    reviewing?.let { booking ->
        var rating by remember { mutableIntStateOf(5) }
        var comment by remember { mutableStateOf("") }
        AlertDialog(
            onDismissRequest = { reviewing = null },
            title = Parts.reviewDialogTitle,
            text = {
                Column {
                    Row {
                        // Tapping star i sets the rating to i, and stars 1 through the rating are
                        // drawn filled. For example, a rating of 3 fills stars 1–3 and leaves
                        // stars 4 and 5 as outlines.
                        for (i in 1..5) {
                            IconButton(onClick = { rating = i }) {
                                Icon(if (i <= rating) Icons.Outlined.Star else Icons.Outlined.StarBorder, "$i", tint = PakBluePrimary)
                            }
                        }
                    }
                    // The comment has no length or blank check, so an empty comment is submitted
                    // as it is.
                    OutlinedTextField(comment, { comment = it }, modifier = Modifier.testTag("review_comment_input"))
                }
            },
            confirmButton = {
                TextButton(
                    onClick = { viewModel.submitReview(booking.id, rating, comment) { reviewing = null } },
                    enabled = !state.isFormSubmitting,
                    content = Parts.reviewFormDialogSubmit,
                )
            },
            dismissButton = { TextButton(onClick = { reviewing = null }, content = Parts.reviewCancelLabel) },
        )
    }
}

/**
 * Draws, in order: the profile card, the admin entry, alerts, bookings, the watchlist and hosting.
 * All data comes from AccountScreen's state. Dialogs open through onEdit and onReview, and list
 * actions call the view model directly.
 */
@Composable
private fun Dashboard(
    profile: UserProfile,
    state: AccountUiState,
    viewModel: AccountViewModel,
    onChargerClick: (String) -> Unit,
    onHostClick: () -> Unit,
    onCreateClick: () -> Unit,
    onAdminClick: () -> Unit,
    onEdit: () -> Unit,
    onReview: (BookingItem) -> Unit,
) {
    val context = LocalContext.current
    IosInsetGroup {
        Row(Modifier.padding(16.dp), verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                Text(profile.name, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.SemiBold, color = PakNavy)
                Text(profile.email, style = MaterialTheme.typography.bodySmall, color = PakTextMuted)
                Text(profile.phone, style = MaterialTheme.typography.bodySmall, color = PakTextMuted)
            }
            IconButton(onClick = onEdit, content = Parts.editProfileIcon)
        }
    }
    // The admin entry shows only when the profile carries isAdmin.
    if (profile.isAdmin) {
        Box(Modifier.padding(top = 12.dp)) {
            IosInsetGroup {
                IosRow("Admin panel", null, Icons.Outlined.AdminPanelSettings, PakBluePrimary, onAdminClick, showDivider = false)
            }
        }
    }

    // The same count as the tab badge: unread alerts, at least the profile's figure.
    val unread = state.alerts.count { !it.read }.coerceAtLeast(profile.unreadAlerts)
    Row(verticalAlignment = Alignment.CenterVertically) {
        // For example, 2 unread alerts in the list and a profile figure of 5 give the header
        // "Alerts (5)". 3 unread in the list and a figure of 1 give "Alerts (3)".
        Box(Modifier.weight(1f)) { IosSectionHeader(if (unread > 0) "Alerts ($unread)" else "Alerts") }
        if (unread > 0) {
            // Mark-all-read is offered only when the count above is positive.
            TextButton(onClick = { viewModel.markAllAlertsRead() }, Modifier.padding(end = 16.dp), content = Parts.markAllReadLabel)
        }
    }
    IosInsetGroup {
        if (state.alerts.isEmpty()) Parts.noAlertsMessage()
        // A divider goes before every row except the first, so rows are separated but the group
        // has no leading line.
        state.alerts.forEachIndexed { i, alert ->
            if (i > 0) HorizontalDivider()
            val chargerId = alert.chargerId
            // A row can be tapped only when the alert names a charger. Otherwise it is plain text.
            Column(
                Modifier
                    .fillMaxWidth()
                    .then(if (chargerId != null) Modifier.clickable { onChargerClick(chargerId) } else Modifier)
                    .padding(14.dp)
            ) {
                // Unread alerts are drawn semibold, so they stand out from read ones.
                Text(alert.text, style = MaterialTheme.typography.bodyMedium, color = PakTextPrimary,
                    fontWeight = if (alert.read) FontWeight.Normal else FontWeight.SemiBold)
                Text(alert.date, style = MaterialTheme.typography.bodySmall, color = PakTextMuted)
            }
        }
    }

    // With no bookings, the whole section, header included, is left out.
    if (state.myBookings.isNotEmpty()) {
        IosSectionHeader("My bookings")
        IosInsetGroup {
            state.myBookings.forEachIndexed { i, booking ->
                if (i > 0) HorizontalDivider()
                Column(Modifier.fillMaxWidth().padding(14.dp)) {
                    // A booking without a charger reference shows an empty title.
                    Text(booking.charger?.title ?: "", style = MaterialTheme.typography.titleSmall, color = PakNavy)
                    Text("${booking.startAt} – ${booking.endAt} • ${booking.status}", style = MaterialTheme.typography.bodySmall, color = PakTextMuted)
                    Row {
                        val phone = booking.host?.phone
                        // The call button is offered only when the host has a non-blank phone.
                        if (!phone.isNullOrBlank()) {
                            // ACTION_DIAL only opens the dialer with the number filled in and
                            // needs no call permission. runCatching absorbs the exception thrown
                            // when no app handles the intent, so the tap does nothing instead of
                            // crashing.
                            TextButton(onClick = {
                                runCatching { context.startActivity(Intent(Intent.ACTION_DIAL, Uri.parse("tel:$phone"))) }
                            }, content = Parts.callHostLabel)
                        }
                        if (booking.canCancel) {
                            // "cancel" is sent with isHostAction = false, so the action is made as
                            // the driver.
                            TextButton(onClick = { viewModel.performBookingAction(booking.id, "cancel", isHostAction = false) }, content = Parts.cancelBookingLabel)
                        }
                        if (booking.canReview) {
                            TextButton(onClick = { onReview(booking) }, content = Parts.leaveReviewLabel)
                        }
                    }
                }
            }
        }
    }

    // Unlike bookings, the watchlist header always shows, with an empty-state message when there
    // are no watches.
    IosSectionHeader("Watchlist")
    IosInsetGroup {
        if (state.watches.isEmpty()) Parts.emptyWatchlistMessage()
        state.watches.forEachIndexed { i, watch ->
            if (i > 0) HorizontalDivider()
            // Tapping the row opens the charger by its resolved id. The unwatch button in the row
            // takes its own taps, so it does not open the charger.
            Row(
                Modifier.fillMaxWidth().clickable { onChargerClick(watch.resolvedChargerId) }.padding(start = 14.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Column(Modifier.weight(1f)) {
                    Text(watch.resolvedName, style = MaterialTheme.typography.bodyMedium, color = PakTextPrimary)
                    Text("${watch.resolvedCity} • ${watch.resolvedStatus}", style = MaterialTheme.typography.bodySmall, color = PakTextMuted)
                }
                IconButton(onClick = { viewModel.unwatchCharger(watch.resolvedChargerId) }, content = Parts.stopWatchingIcon)
            }
        }
    }

    IosSectionHeader("Hosting")
    Row(Modifier.padding(horizontal = 16.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        OutlinedButton(onClick = onHostClick, content = Parts.openHostModeLabel)
        // Listing a new charger is the filled, primary button, and host mode is the outlined one.
        Button(onClick = onCreateClick, colors = ButtonDefaults.buttonColors(containerColor = PakBluePrimary), content = Parts.listChargerLabel)
    }
}
