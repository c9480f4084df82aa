/*
 * The admin panel: overview counts, a link to the news, and one section at a time (chargers, users,
 * bookings, reviews, help desk) with its rows. Row taps open an action sheet with the actions the
 * row's fields allow, a confirm for charger approval, or the support thread in a bottom sheet.
 */
package com.example.ui.admin

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.Article
import androidx.compose.material.icons.automirrored.rounded.ReceiptLong
import androidx.compose.material.icons.automirrored.rounded.Send
import androidx.compose.material.icons.rounded.ChatBubbleOutline
import androidx.compose.material.icons.rounded.EvStation
import androidx.compose.material.icons.rounded.Event
import androidx.compose.material.icons.rounded.MarkChatUnread
import androidx.compose.material.icons.rounded.People
import androidx.compose.material.icons.rounded.Person
import androidx.compose.material.icons.rounded.Star
import androidx.compose.material.icons.rounded.SupportAgent
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TextField
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.example.data.model.AdminOverview
import com.example.data.model.AdminSupportMessage
import com.example.data.model.AdminSupportThread
import com.example.ui.components.ErrorStateCard
import com.example.ui.components.IosChipRow
import com.example.ui.components.IosInsetGroup
import com.example.ui.components.IosLargeTitle
import com.example.ui.components.IosRow
import com.example.ui.components.IosSearchField
import com.example.ui.components.formatPkrLong
import com.example.ui.theme.PakAmberWarning
import com.example.ui.theme.PakBluePrimary
import com.example.ui.theme.PakBrand
import com.example.ui.theme.PakErrorRed
import com.example.ui.theme.PakNavy
import com.example.ui.theme.PakOffWhite
import com.example.ui.theme.PakTextMuted
import kotlinx.coroutines.launch

private val parts = ComposableSingletonsAdminScreen

/**
 * Row taps flow as follows: a tap sets sheet, an action in the sheet may set confirm, and
 * confirming calls viewModel.act. Support threads skip the sheets: openThread fills state.thread,
 * and the bottom sheet shows while it is non-null.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun AdminScreen(viewModel: AdminViewModel, onChargerClick: (String) -> Unit, onBlogClick: () -> Unit) {
    val state by viewModel.uiState.collectAsStateWithLifecycle()
    val snackbar = remember { SnackbarHostState() }
    val scope = rememberCoroutineScope()
    // The sheet and the confirmation are separate states, so an action chosen in the sheet can
    // open a confirmation after the sheet is cleared.
    var sheet by remember { mutableStateOf<ActionSheet?>(null) }
    var confirm by remember { mutableStateOf<Confirm?>(null) }

    // The snackbar runs in its own scope, so consuming the toast at once doesn't cancel it, and a
    // toast set while another shows is never consumed unseen.
    LaunchedEffect(state.toast) {
        val message = state.toast ?: return@LaunchedEffect
        scope.launch { snackbar.showSnackbar(message) }
        viewModel.consumeToast()
    }

    Scaffold(containerColor = PakOffWhite, snackbarHost = { SnackbarHost(snackbar) }) { padding ->
        LazyColumn(Modifier.fillMaxSize().padding(padding)) {
            item {
                IosLargeTitle("Admin") {
                    // The same refresh action backs this button and the error card's retry.
                    IconButton(onClick = AdminRefreshAction(viewModel), content = parts.refreshIcon)
                }
            }
            // For an unauthorized user, only the title and the admins-only card are added. The
            // return stops the list builder, so the overview, the sections and their rows never
            // appear.
            if (state.unauthorized) {
                item(content = parts.adminsOnlyGroup)
                return@LazyColumn
            }
            state.overview?.let { overview(it) }
            // The loading indicator shows only before the first overview arrives. A later reload
            // keeps the old counts on screen instead.
            if (state.overview == null && state.overviewLoading) item(content = parts.loadingIndicator)
            state.errorMessage?.let { item { ErrorStateCard(it, AdminRefreshAction(viewModel)) } }
            item {
                IosInsetGroup {
                    IosRow("EV news and guides", null, Icons.AutoMirrored.Rounded.Article, PakBluePrimary, onBlogClick, showDivider = false)
                }
            }
            item(content = parts.listSpacer)
            item {
                // Chips show the section labels, and a tapped label is mapped back to the first
                // section that has it. Labels must therefore be unique to select the intended
                // section.
                IosChipRow(AdminSection.entries.map { it.label }, { it == state.section.label }) { label ->
                    viewModel.selectSection(AdminSection.entries.first { it.label == label })
                }
            }
            if (state.section == AdminSection.CHARGERS || state.section == AdminSection.USERS) {
                item {
                    // The placeholder uses the section label in lower case, such as "Search
                    // users".
                    val what = state.section.label.lowercase()
                    IosSearchField(state.query, AdminQueryChangeAction(viewModel), "Search $what", "admin_search")
                }
            }
            if (state.section == AdminSection.CHARGERS) {
                item {
                    // Chip labels are lower-cased before they are compared and sent, so "Pending"
                    // matches and sets "pending". A chip shows selected only if chargerStatus is
                    // lower case.
                    IosChipRow(listOf("Pending", "All"), { it.lowercase() == state.chargerStatus }) {
                        viewModel.setChargerStatus(it.lowercase())
                    }
                }
            }
            // The indicator sits above the rows, which are still drawn from the previous data
            // while loading.
            if (state.loading) item(content = parts.loadingIndicator)
            when (state.section) {
                // Only pending chargers open the action sheet. Approved or rejected ones go
                // straight to the charger screen.
                AdminSection.CHARGERS -> rows(state.chargers, { it.id }) { c ->
                    val pending = c.status == "pending"
                    // Tint by status: amber for pending, red for rejected, brand colour for
                    // anything else.
                    val tint = if (pending) PakAmberWarning else if (c.status == "rejected") PakErrorRed else PakBrand
                    // Blank parts are dropped, so a charger with no city shows "host · status"
                    // with no leading separator.
                    val line = listOf(c.city, c.host.name, c.status).filter { it.isNotBlank() }.joinToString(" · ")
                    IosRow(c.title, line, Icons.Rounded.EvStation, tint, showDivider = false, onClick = {
                        if (!pending) onChargerClick(c.id) else sheet = ActionSheet(c.title, c.address, listOf(
                            SheetAction("Open charger") { onChargerClick(c.id) },
                            SheetAction("Approve") {
                                // Approve and reject each ask for confirmation first.
                                // viewModel.act gets the section, the id, the action name and the
                                // message to show on success.
                                confirm = Confirm("Approve this charger?", "${c.title} will show in search.", "Approve") {
                                    viewModel.act(AdminSection.CHARGERS, c.id, "approve", "Charger approved")
                                }
                            },
                            SheetAction("Reject", destructive = true) {
                                confirm = Confirm("Reject this charger?", "${c.title} will stay out of search.", "Reject") {
                                    viewModel.act(AdminSection.CHARGERS, c.id, "reject", "Charger rejected")
                                }
                            },
                        ))
                    })
                }
                AdminSection.USERS -> rows(state.users, { it.id }) { u ->
                    val line = listOfNotNull(u.email, u.phone, "Admin".takeIf { u.isAdmin }, "Host".takeIf { u.isHost })
                    IosRow(u.name, line.joinToString(" · "), Icons.Rounded.Person, PakBluePrimary, showDivider = false, showChevron = false)
                }
                AdminSection.BOOKINGS -> rows(state.bookings, { it.id }) { b ->
                    val line = listOf(b.driver.name, b.status, formatPkrLong(b.amount.toInt()), b.startAt)
                    IosRow(b.charger.title, line.joinToString(" · "), Icons.Rounded.Event, PakBluePrimary, showDivider = false, showChevron = false)
                }
                AdminSection.REVIEWS -> rows(state.reviews, { it.id }) { r ->
                    val line = listOfNotNull(r.charger.title, r.comment, "hidden".takeIf { r.hidden }).joinToString(" · ")
                    // The title is the author and the star count, for example "author, 4★". Hidden
                    // reviews are drawn muted.
                    IosRow("${r.author}, ${r.rating}★", line, Icons.Rounded.Star, if (r.hidden) PakTextMuted else PakAmberWarning, showDivider = false, onClick = {
                        val action = if (r.hidden) {
                            SheetAction("Show review") { viewModel.act(AdminSection.REVIEWS, r.id, "show", "Review shown") }
                        } else {
                            SheetAction("Hide review", destructive = true) { viewModel.act(AdminSection.REVIEWS, r.id, "hide", "Review hidden") }
                        }
                        sheet = ActionSheet("Review by ${r.author}", r.comment, listOf(action))
                    })
                }
                AdminSection.HELP -> rows(state.supportThreads, { it.id }) { t ->
                    val line = listOfNotNull(t.name ?: t.email, t.status, "unread".takeIf { t.unread }).joinToString(" · ")
                    val icon = if (t.unread) Icons.Rounded.MarkChatUnread else Icons.Rounded.ChatBubbleOutline
                    // The tap only asks the view model to open the thread. The bottom sheet
                    // appears once state.thread is set.
                    IosRow(t.subject, line, icon, PakBluePrimary, showDivider = false, onClick = { viewModel.openThread(t.id) })
                }
            }
        }
    }

    sheet?.let { s ->
        AlertDialog(
            onDismissRequest = { sheet = null },
            title = { Text(s.title) },
            text = s.subtitle?.let { { Text(it) } },
            confirmButton = {
                Column(horizontalAlignment = Alignment.End) {
                    // Each button clears the sheet before running its action. An action that sets
                    // confirm therefore replaces the sheet instead of stacking on it.
                    s.actions.forEach { a ->
                        TextButton(onClick = { sheet = null; a.run() }) {
                            Text(a.label, color = if (a.destructive) PakErrorRed else PakBluePrimary)
                        }
                    }
                }
            },
            dismissButton = { TextButton(onClick = { sheet = null }, content = parts.cancelLabel) },
        )
    }
    // The confirmation is cleared before its action runs, so it closes even if the action triggers
    // recomposition.
    confirm?.let { c ->
        AlertDialog(
            onDismissRequest = { confirm = null },
            title = { Text(c.title) },
            text = { Text(c.body) },
            confirmButton = { TextButton(onClick = { confirm = null; c.run() }) { Text(c.button) } },
            dismissButton = { TextButton(onClick = { confirm = null }, content = parts.cancelLabel) },
        )
    }
    // skipPartiallyExpanded opens the sheet at full height. Dismissing it hands control back to
    // closeThread instead of clearing local state.
    state.thread?.let { t ->
        ModalBottomSheet(
            onDismissRequest = viewModel::closeThread,
            sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
            containerColor = PakOffWhite,
        ) {
            ThreadSheet(t, state.threadLoading, state.replying, viewModel)
        }
    }
}

/**
 * Adds one card with the user, charger, booking, review and help-desk counts, followed by a
 * spacer.
 */
private fun LazyListScope.overview(o: AdminOverview) {
    item {
        // Amounts arrive as Long and are narrowed to Int before formatPkrLong.
        val money = { amount: Long -> formatPkrLong(amount.toInt()) }
        IosInsetGroup {
            IosRow("${o.users.total} users", "${o.users.hosts} hosts · ${o.users.admins} admins · ${o.users.newThisWeek} new this week",
                Icons.Rounded.People, PakBluePrimary, showChevron = false)
            IosRow("${o.chargers.total} chargers",
                "${o.chargers.pending} pending · ${o.chargers.active} active · ${o.chargers.hosted} hosted · ${o.chargers.public} public",
                Icons.Rounded.EvStation, PakBrand, showChevron = false)
            IosRow("${o.bookings.total} bookings",
                "${o.bookings.pending} pending · ${o.bookings.completed} completed · ${money(o.bookings.gmv)} paid, " +
                    "${money(o.bookings.fees)} fees, ${money(o.bookings.owed)} owed to hosts",
                Icons.AutoMirrored.Rounded.ReceiptLong, PakBluePrimary, showChevron = false)
            IosRow("${o.reviews.total} reviews", "${o.reviews.hidden} hidden · ${o.reviews.low} low", Icons.Rounded.Star, PakAmberWarning, showChevron = false)
            IosRow("${o.support.open} open help requests", "${o.support.unread} unread", Icons.Rounded.SupportAgent, PakBluePrimary,
                showDivider = false, showChevron = false)
        }
    }
    item(content = parts.listSpacer)
}

// Each row sits in its own card, with the list spacer under it.
private fun <T> LazyListScope.rows(list: List<T>, key: (T) -> String, row: @Composable (T) -> Unit) = list.forEach {
    // Each row is keyed by the given key, so keys must be unique within the list; LazyColumn
    // rejects duplicate keys. The spacer items have no key.
    item(key = key(it)) { IosInsetGroup { row(it) } }
    item(content = parts.listSpacer)
}

/**
 * Works through AdminActions only, so status changes and replies go to whatever implements it. The
 * admin screen passes its view model.
 */
@Composable
private fun ThreadSheet(t: AdminSupportThread, loading: Boolean, replying: Boolean, actions: AdminActions) {
    val closed = t.status == "closed"
    // Keyed by thread id, so the draft survives reloads of the same thread but is cleared when
    // another thread opens.
    var text by remember(t.id) { mutableStateOf("") }
    Column(Modifier.padding(start = 16.dp, end = 16.dp, bottom = 16.dp)) {
        Text(t.subject, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.SemiBold, color = PakNavy)
        Text(listOfNotNull(t.name, t.email, t.status).joinToString(" · "), style = MaterialTheme.typography.bodySmall, color = PakTextMuted)
        // Only "closed" counts as closed. Any other status, such as "open", offers closing and
        // sends "closed".
        TextButton(onClick = { actions.setThreadStatus(if (closed) "open" else "closed") }) {
            Text(if (closed) "Reopen conversation" else "Close conversation")
        }
        val messages = t.messages
        // weight with fill = false lets a short thread take only its own height. A long one is
        // capped, so the reply row stays on screen.
        LazyColumn(Modifier.weight(1f, fill = false), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            // While loading, the indicator sits above the messages already shown.
            if (loading) item(content = parts.loadingIndicator)
            // Messages are keyed by their id, and all of them share the same null content type.
            items(
                count = messages.size,
                key = ThreadSheetItemKeyLambda({ (it as AdminSupportMessage).id }, messages),
                contentType = ThreadSheetItemContentTypeLambda(ThreadSheetNullContentType, messages),
            ) { index -> ThreadSheetItemContent(messages)(this, index) }
        }
        Row(verticalAlignment = Alignment.CenterVertically) {
            TextField(text, { text = it }, Modifier.weight(1f).testTag("admin_reply"), placeholder = { Text("Reply") })
            // The field is cleared as soon as the reply is sent, without waiting for the result.
            // Sending is disabled while a reply is in flight or the text is blank.
            IconButton(onClick = { actions.reply(text); text = "" }, enabled = !replying && text.isNotBlank()) {
                Icon(Icons.AutoMirrored.Rounded.Send, "Send", tint = PakBluePrimary)
            }
        }
    }
}
