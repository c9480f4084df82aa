/*
 * Host Mode: the signed-in host's chargers, the bookings on them and the reviews of them, in one
 * list on AccountViewModel's state. Charger cards toggle availability and pause and open the edit
 * dialog; booking cards run the server's actions and dial the driver; review cards open the reply
 * dialog. The view model's one-shot banner shows as a snackbar.
 */
package com.example.ui.host

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.example.data.model.BookingItem
import com.example.data.model.Charger
import com.example.data.model.HostReviewItem
import com.example.data.model.PatchChargerRequest
import com.example.ui.account.AccountViewModel
import com.example.ui.components.IosSectionHeader
import com.example.ui.components.formatPkrNumber
import com.example.ui.theme.PakAmberSoft
import com.example.ui.theme.PakBluePrimary
import com.example.ui.theme.PakErrorRed
import com.example.ui.theme.PakNavy
import com.example.ui.theme.PakOffWhite
import com.example.ui.theme.PakTextMuted
import com.example.ui.theme.PakWhite
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.doubleOrNull
import com.example.ui.host.ComposableSingletonsHostModeScreen as Parts

/**
 * The screen keeps which charger is being edited and which review is being replied to in
 * remembered state local to this composable. A non-null value shows the matching dialog, and
 * setting it back to null closes it. The view model's onDone callbacks clear these values after a
 * save or reply, so both dialogs close only when the view model calls back. Dismissing a dialog
 * clears the value directly.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun HostModeScreen(
    viewModel: AccountViewModel,
    onBack: () -> Unit,
    onCreateClick: () -> Unit,
) {
    // collectAsStateWithLifecycle stops collecting while the lifecycle is below STARTED, and
    // resumes on return.
    val state by viewModel.uiState.collectAsStateWithLifecycle()
    val context = LocalContext.current
    // Null means no edit dialog. Plain remember, not rememberSaveable, so an open dialog does not
    // survive a configuration change.
    val editingCharger = remember { mutableStateOf<Charger?>(null) }
    val replyTargetReview = remember { mutableStateOf<HostReviewItem?>(null) }
    // Remembered so that a snackbar that is showing keeps its state across recompositions.
    val snackbar = remember { SnackbarHostState() }
    // Snackbars launched in this scope are cancelled when HostModeScreen leaves composition, but
    // not when the banner effect restarts.
    val scope = rememberCoroutineScope()

    // Keyed on the view model, so host data loads each time the screen enters composition and
    // again if a different view model is passed.
    LaunchedEffect(viewModel) { viewModel.loadHostData() }
    // The snackbar runs in its own scope, so consuming the banner at once doesn't cancel it, and a
    // banner set while another shows is never consumed unseen.
    LaunchedEffect(state.banner) {
        // A null banner means there is nothing to show.
        val message = state.banner ?: return@LaunchedEffect
        scope.launch { snackbar.showSnackbar(message) }
        viewModel.consumeBanner()
    }

    // The top bar's back action calls onBack. Its trailing action opens charger creation through
    // onCreateClick.
    Scaffold(
        containerColor = PakOffWhite,
        snackbarHost = { SnackbarHost(snackbar) },
        topBar = {
            TopAppBar(
                title = Parts.title,
                navigationIcon = { IconButton(onClick = onBack, content = Parts.backIcon) },
                actions = { IconButton(onClick = onCreateClick, content = Parts.addChargerIcon) },
                colors = TopAppBarDefaults.topAppBarColors(containerColor = PakOffWhite),
            )
        },
    ) { padding ->
        val chargers = state.myChargers
        val bookings = state.hostBookings
        val reviews = state.hostReviews
        // All three sections share one LazyColumn. Each item key gets a section prefix so equal
        // ids in different lists stay unique, as LazyColumn requires. For example, charger id 7
        // and booking id 7 become "charger_7" and "booking_7".
        LazyColumn(
            modifier = Modifier.fillMaxSize().padding(padding),
            contentPadding = PaddingValues(bottom = 24.dp),
        ) {
            item { IosSectionHeader("My chargers") }
            // The key and content type wrappers look up the charger at each index in this same
            // list. Every row gets a null content type, so all charger rows count as one type.
            // Each row's content gets the LazyItemScope and the index.
            items(
                count = chargers.size,
                key = ChargerItemsKeyLambda({ "charger_${it.id}" }, chargers),
                contentType = ChargerItemsContentTypeLambda(ChargerItemsNullContentType, chargers),
            ) { index -> ChargerItemContent(chargers, viewModel, editingCharger)(this, index) }
            // Section headers are emitted even when their list is empty, so an empty section shows
            // only its header.
            item { IosSectionHeader("Bookings on my chargers") }
            items(
                count = bookings.size,
                key = BookingItemsKeyLambda({ "booking_${it.id}" }, bookings),
                contentType = BookingItemsContentTypeLambda(BookingItemsNullContentType, bookings),
            ) { index -> BookingItemContent(bookings, viewModel, context)(this, index) }
            // Review rows receive only the reply target state. Tapping reply sets that state to
            // the review, which opens the reply dialog below.
            item { IosSectionHeader("Reviews") }
            items(
                count = reviews.size,
                key = ReviewItemsKeyLambda({ "review_${it.id}" }, reviews),
                contentType = ReviewItemsContentTypeLambda(ReviewItemsNullContentType, reviews),
            ) { index -> HostReviewItemContent(reviews, replyTargetReview)(this, index) }
        }
    }

    // The charger id is captured when the dialog opens and sent with the patch. The form error,
    // the field errors and the submitting flag come from the view model's shared state while the
    // dialog is open.
    editingCharger.value?.let { charger ->
        EditChargerDialog(
            charger = charger,
            formError = state.hostFormError,
            fieldErrors = state.hostFieldErrors,
            submitting = state.isFormSubmitting,
            onSave = { request -> viewModel.editHostCharger(charger.id, request, onDone = { editingCharger.value = null }) },
            onDismiss = { editingCharger.value = null },
        )
    }

    // Shown while a review is targeted. The author's name serves as the dialog title.
    replyTargetReview.value?.let { review ->
        var reply by remember(review) { mutableStateOf("") }
        // The reply is sent as typed, without trimming. Send is disabled while a form is
        // submitting, which blocks a second send of the same reply.
        AlertDialog(
            onDismissRequest = { replyTargetReview.value = null },
            title = { Text(review.author) },
            text = { OutlinedTextField(value = reply, onValueChange = { reply = it }, label = Parts.replyFieldLabel) },
            confirmButton = {
                TextButton(
                    onClick = { viewModel.replyToHostReview(review.id, reply, onDone = { replyTargetReview.value = null }) },
                    enabled = !state.isFormSubmitting,
                    content = Parts.sendReplyLabel,
                )
            },
            dismissButton = { TextButton(onClick = { replyTargetReview.value = null }, content = Parts.cancelLabel) },
        )
    }
}

/** Edits the fields PatchChargerRequest shares with the dialog's labels; blank numbers are left out. */
@Composable
private fun EditChargerDialog(
    charger: Charger,
    formError: String?,
    fieldErrors: Map<String, List<String>>,
    submitting: Boolean,
    onSave: (PatchChargerRequest) -> Unit,
    onDismiss: () -> Unit,
) {
    // Seeded once when the dialog enters composition, and later changes to charger do not reset
    // it. The title falls back to the charger's name when no title is set.
    var title by remember { mutableStateOf(charger.title ?: charger.name) }
    var description by remember { mutableStateOf(charger.description.orEmpty()) }
    // A null price or amount gives an empty field. A Double amount shows in Kotlin's form, for
    // example "45.0".
    var price by remember { mutableStateOf(charger.price?.amount?.toString().orEmpty()) }
    var solarPrice by remember { mutableStateOf(charger.solarPrice?.amount?.toString().orEmpty()) }
    // The power value is shown as its toString, or empty when absent.
    var powerKw by remember { mutableStateOf(charger.powerKw?.toString().orEmpty()) }
    var openFrom by remember { mutableStateOf(charger.openFrom.orEmpty()) }
    var openTo by remember { mutableStateOf(charger.openTo.orEmpty()) }

    // Shows the first server message for the given key under the field and marks the field as an
    // error. The key must match the names in fieldErrors. For example, fieldErrors["price"] =
    // ["Too high", "Invalid"] shows "Too high". Only the "description" key gives a multi-line
    // field.
    @Composable
    fun field(value: String, onChange: (String) -> Unit, label: @Composable () -> Unit, key: String) {
        val error = fieldErrors[key]?.firstOrNull()
        OutlinedTextField(
            value = value,
            onValueChange = onChange,
            modifier = Modifier.fillMaxWidth(),
            label = label,
            supportingText = error?.let { { Text(it, color = PakErrorRed) } },
            isError = error != null,
            singleLine = key != "description",
        )
    }

    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(charger.displayName) },
        text = {
            Column(Modifier.verticalScroll(rememberScrollState())) {
                field(title, { title = it }, Parts.titleFieldLabel, "title")
                field(description, { description = it }, Parts.descriptionFieldLabel, "description")
                field(price, { price = it }, Parts.priceFieldLabel, "price")
                field(solarPrice, { solarPrice = it }, Parts.solarPriceFieldLabel, "solarPrice")
                field(powerKw, { powerKw = it }, Parts.powerFieldLabel, "powerKw")
                field(openFrom, { openFrom = it }, Parts.openFromFieldLabel, "openFrom")
                field(openTo, { openTo = it }, Parts.openToFieldLabel, "openTo")
                // A form-wide error appears under all the fields, and only when it is not blank.
                if (!formError.isNullOrBlank()) Text(formError, color = PakErrorRed, style = MaterialTheme.typography.bodySmall)
            }
        },
        confirmButton = {
            TextButton(
                onClick = {
                    onSave(
                        PatchChargerRequest(
                            title = title.trim(),
                            description = description.trim(),
                            price = price.toDoubleOrNull(),
                            solarPrice = solarPrice.toDoubleOrNull(),
                            powerKw = powerKw.toDoubleOrNull(),
                            openFrom = openFrom.trim().ifEmpty { null },
                            openTo = openTo.trim().ifEmpty { null },
                        )
                    )
                },
                enabled = !submitting,
            ) { Text("Save") }
        },
        dismissButton = { TextButton(onClick = onDismiss, content = Parts.cancelLabel) },
    )
}

/**
 * This is the shared white rounded card for charger, booking and review rows, with 6 dp between
 * its children.
 */
@Composable
private fun HostCard(content: @Composable () -> Unit) {
    Surface(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 6.dp),
        shape = RoundedCornerShape(16.dp),
        color = PakWhite,
    ) { Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) { content() } }
}

/** A labelled switch whose whole row toggles it. */
@Composable
private fun SwitchRow(label: String, checked: Boolean, onChange: (Boolean) -> Unit) {
    // The whole row carries the toggle and the Switch role. The Switch has a null onCheckedChange,
    // so it only draws the state and the row is the single touch and accessibility target.
    Row(
        Modifier.fillMaxWidth().toggleable(value = checked, role = Role.Switch, onValueChange = onChange),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(label, Modifier.weight(1f), color = PakNavy)
        Switch(checked = checked, onCheckedChange = null)
    }
}

/**
 * The switch callbacks pass the new value straight to the caller. The card does not change the
 * charger itself.
 */
@Composable
fun HostChargerCard(
    charger: Charger,
    onAvailabilityChange: (Boolean) -> Unit,
    onPausedChange: (Boolean) -> Unit,
    onEdit: () -> Unit,
) {
    HostCard {
        Text(charger.displayName, style = MaterialTheme.typography.titleMedium, color = PakNavy, fontWeight = FontWeight.SemiBold)
        // Blank parts are dropped before joining. For example, city "Lahore" with a blank address
        // shows "Lahore", and both blank gives an empty line.
        Text(listOf(charger.city, charger.address).filter { it.isNotBlank() }.joinToString(" • "), color = PakTextMuted)
        if (charger.isPendingApproval) {
            Surface(shape = RoundedCornerShape(999.dp), color = PakAmberSoft, content = Parts.pendingApprovalBadge)
        }
        // A non-null isAvailable wins. Otherwise a status equal to "free" in any case counts as
        // available, so a null isAvailable with status "FREE" shows "Free now".
        val available = charger.isAvailable ?: charger.status.equals("free", ignoreCase = true)
        SwitchRow(if (available) "Free now" else "In use", available, onAvailabilityChange)
        // A null paused value shows as not paused.
        SwitchRow("Paused", charger.paused == true, onPausedChange)
        OutlinedButton(onClick = onEdit, content = Parts.editButtonContent)
    }
}

@OptIn(ExperimentalLayoutApi::class)
@Composable
fun HostBookingCard(
    booking: BookingItem,
    onAction: (String) -> Unit,
    onDial: (String) -> Unit,
) {
    HostCard {
        Text(booking.charger?.title ?: "Booking", style = MaterialTheme.typography.titleMedium, color = PakNavy, fontWeight = FontWeight.SemiBold)
        // The start is shown whole. Only the last five characters of the end are kept, so an end
        // value ending in "18:30" shows "18:30".
        Text("${booking.startAt} – ${booking.endAt.takeLast(5)}", color = PakNavy)
        Text("Status: ${booking.status}", color = PakBluePrimary)
        // Null entries, a blank driver name and a blank payment label are dropped. The estimated
        // kWh gets a "~" prefix and the cost is formatted from its amount.
        val details = listOfNotNull(
            booking.driver?.name?.takeIf { it.isNotBlank() },
            booking.estKwh?.let { "~$it kWh" },
            booking.estimatedCost?.let { formatPkrNumber(it.amount) },
            booking.payWith?.label?.takeIf { it.isNotBlank() },
            booking.paymentStatus,
        )
        Text(details.joinToString(" • "), color = PakTextMuted)
        // A primitive whose content parses as a number, quoted or not, is formatted as rupees.
        // Anything else, such as an object or a non-numeric string, is shown as its JSON text.
        booking.hostEarns?.let { earns ->
            Text("You earn: " + ((earns as? JsonPrimitive)?.doubleOrNull?.let(::formatPkrNumber) ?: earns.toString()), color = PakNavy)
        }
        FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // One button for each action string the booking carries. The label has its first
            // letter upper-cased, so "accept" shows "Accept", while onAction gets the raw string.
            booking.actions.forEach { action ->
                OutlinedButton(onClick = { onAction(action) }) { Text(action.replaceFirstChar { it.uppercase() }) }
            }
            // The call button appears only when the driver has a non-blank phone number.
            booking.driver?.phone?.takeIf { it.isNotBlank() }?.let { phone ->
                TextButton(onClick = { onDial(phone) }, content = Parts.callDriverButtonContent)
            }
        }
    }
}

@Composable
fun HostReviewCard(review: HostReviewItem, onReplyClick: () -> Unit) {
    HostCard {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(review.author, Modifier.weight(1f), color = PakNavy, fontWeight = FontWeight.SemiBold)
            // The rating is clamped to 0..5, so 7 shows five stars and -1 shows none.
            Text("★".repeat(review.rating.coerceIn(0, 5)), color = PakBluePrimary)
        }
        // Only the first ten characters of the date are shown. A null charger name is left out of
        // the joined line.
        Text(listOfNotNull(review.chargerName, review.date.take(10)).joinToString(" • "), color = PakTextMuted)
        if (review.comment.isNotBlank()) Text(review.comment, color = PakNavy)
        // An existing host reply is shown under the comment.
        review.hostReply?.let { Text("Host reply: ${it.text}", color = PakTextMuted) }
        TextButton(onClick = onReplyClick, content = Parts.replyButtonContent)
    }
}
