/*
 * Renders the charger browsing screen: a header with a sort menu, a search field, a horizontally
 * scrolling row of filter chips, an offline banner, a pull-to-refresh body and a bottom sheet for
 * choosing a city. Data flows one way: ListViewModel exposes uiState, favorite ids and favorite
 * chargers as flows, the screen reads them, and each user action goes back as a ViewModel call
 * instead of changing data here. Only the visibility of the two dropdowns and the city sheet is
 * held locally. The rows come from the ViewModel's results or, in saved-only mode, from the
 * favorites filtered here by the search text. Scrolling near the end of the list asks the
 * ViewModel for the next page.
 */
package com.example.ui.list

import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowDropDown
import androidx.compose.material.icons.outlined.Bookmark
import androidx.compose.material.icons.outlined.Place
import androidx.compose.material.icons.outlined.Sort
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.material3.minimumInteractiveComponentSize
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.example.data.model.CityInfo
import com.example.data.model.PakEvConstants
import com.example.ui.components.IosSearchField
import com.example.ui.components.OfflineBanner
import com.example.ui.components.SkeletonCardList
import com.example.ui.components.ErrorStateCard
import com.example.ui.components.EmptyStateCard
import com.example.ui.theme.PakBluePrimary
import com.example.ui.theme.PakDivider
import com.example.ui.theme.PakFill
import com.example.ui.theme.PakNavy
import com.example.ui.theme.PakTextMuted
import com.example.ui.theme.PakTextPrimary
import com.example.ui.theme.PakWhite

/**
 * Takes the ViewModel that owns all list state and a callback that receives a charger id when a
 * row is tapped, leaving navigation to the caller. The opt-in covers the experimental Material 3
 * APIs used below, such as ModalBottomSheet.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ListScreen(
    viewModel: ListViewModel,
    onChargerClick: (String) -> Unit
) {
    // collectAsStateWithLifecycle collects only while the lifecycle is at least STARTED, so the
    // screen stops observing the ViewModel flows while it is in the background.
    val uiStateHolder = viewModel.uiState.collectAsStateWithLifecycle()
    val uiState by uiStateHolder
    // The id set is handed to every row so it can draw its bookmark state; the full favorite list
    // feeds saved-only mode and the count on the Saved chip.
    val favoriteIds = viewModel.favoriteIds.collectAsStateWithLifecycle()
    val favoriteChargers by viewModel.favoriteChargers.collectAsStateWithLifecycle()
    // These flags live only in this composition, and plain remember does not keep them across
    // Activity recreation, so an open menu or sheet is closed afterwards.
    val cityPickerShown = remember { mutableStateOf(false) }
    var showCityPicker by cityPickerShown
    var showSortMenu by remember { mutableStateOf(false) }
    var showConnectorMenu by remember { mutableStateOf(false) }

    // In saved-only mode the rows come from the local favorites, not from uiState.chargers, so
    // saved chargers can be listed without a network result.
    val displayedChargers = if (uiState.onlySaved) {
        // Trimming means a query of only spaces counts as empty and shows every favorite; "  lah "
        // is matched as "lah".
        val normalizedQuery = uiState.searchQuery.trim()
        if (normalizedQuery.isEmpty()) {
            favoriteChargers
        } else {
            // A favorite is kept if its display name, city or address contains the query, ignoring
            // case, so "lah" keeps a charger whose city is "Lahore". Only the search text is
            // applied here; the city, connector, free-now, bookable and sort choices do not narrow
            // the saved list.
            favoriteChargers.filter { charger ->
                charger.displayName.contains(normalizedQuery, ignoreCase = true) ||
                    charger.city.contains(normalizedQuery, ignoreCase = true) ||
                    charger.address.contains(normalizedQuery, ignoreCase = true)
            }
        }
    } else {
        // Outside saved-only mode the list is shown exactly as the ViewModel delivers it, with no
        // filtering or sorting done on this side.
        uiState.chargers
    }

    // Created outside the when below, so the same state object survives switches between skeleton,
    // error, empty and list content and is read by the pagination check.
    val listState = rememberLazyListState()
    // Derive the pagination flag from the list scroll position: true once
    // the last visible item is within four items of the end.
    val shouldLoadMore by remember {
        // layoutInfo changes on every scroll frame, but derivedStateOf only notifies readers when
        // the resulting boolean changes, so scrolling does not restart the effect below on each
        // frame.
        derivedStateOf {
            // With nothing laid out yet there is no last visible item, and the index falls back to
            // 0.
            val lastVisibleItem = listState.layoutInfo.visibleItemsInfo.lastOrNull()?.index ?: 0
            val totalItems = listState.layoutInfo.totalItemsCount
            // With 20 items the threshold is 16: last visible index 16 gives true, 15 gives false.
            // totalItemsCount includes the loading footer when it is shown, and the totalItems > 0
            // guard stops an empty list (index 0 >= 0 - 4) from reporting true.
            totalItems > 0 && lastVisibleItem >= totalItems - 4
        }
    }

    // Keyed on the boolean, the effect restarts only when the flag flips; loadMore is called on
    // the change to true, and a change to false does nothing.
    LaunchedEffect(shouldLoadMore) {
        if (shouldLoadMore) {
            viewModel.loadMore()
        }
    }

    // The status-bar inset keeps the header clear of the system bar, and fillMaxSize lets the
    // refresh box below take all remaining height.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .windowInsetsPadding(WindowInsets.statusBars)
            .padding(top = 8.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(start = 20.dp, top = 12.dp, end = 16.dp, bottom = 8.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // weight(1f) gives the title column the leftover width, so the sort pill keeps its
            // size at the end of the row however long the subtitle is.
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    text = "Chargers",
                    color = PakTextPrimary,
                    style = MaterialTheme.typography.displaySmall
                )
                // Checked in order: saved-only mode shows the number of rows currently displayed
                // (after search), then the server total if it is positive, otherwise a generic
                // hint.
                val subtitle = when {
                    uiState.onlySaved -> "${displayedChargers.size} saved on this device"
                    uiState.total > 0 -> "${uiState.total} stations across Pakistan"
                    else -> "Browse & filter charging points"
                }
                Text(
                    text = subtitle,
                    color = PakTextMuted,
                    style = MaterialTheme.typography.bodySmall
                )
            }
            // Sort picker trigger
            Box {
                // The Box anchors the DropdownMenu to this pill. minimumInteractiveComponentSize
                // keeps the touch target at Material's minimum size even though the pill draws
                // smaller, and the 999dp radius rounds the ends fully.
                Surface(
                    modifier = Modifier
                        .minimumInteractiveComponentSize()
                        .clickable { showSortMenu = true }
                        .testTag("sort_picker_button"),
                    shape = RoundedCornerShape(999.dp),
                    color = PakFill
                ) {
                    Row(
                        modifier = Modifier.padding(horizontal = 12.dp, vertical = 8.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Icon(
                            imageVector = Icons.Outlined.Sort,
                            contentDescription = "Sort",
                            modifier = Modifier.size(18.dp),
                            tint = PakBluePrimary
                        )
                        Spacer(Modifier.width(6.dp))
                        // softWrap false with maxLines 1 keeps a long sort label on one line
                        // instead of growing the pill vertically.
                        Text(
                            text = uiState.sortOption.label,
                            color = PakBluePrimary,
                            fontWeight = FontWeight.SemiBold,
                            softWrap = false,
                            maxLines = 1,
                            style = MaterialTheme.typography.labelMedium
                        )
                    }
                }
                DropdownMenu(
                    expanded = showSortMenu,
                    onDismissRequest = { showSortMenu = false }
                ) {
                    // One item per enum entry, in declaration order; the current option is drawn
                    // blue and bold. A tap sends the choice to the ViewModel and closes the menu
                    // in the same handler.
                    ChargerSortOption.entries.forEach { option ->
                        DropdownMenuItem(
                            text = {
                                Text(
                                    text = option.label,
                                    color = if (option == uiState.sortOption) PakBluePrimary else PakTextPrimary,
                                    fontWeight = if (option == uiState.sortOption) FontWeight.Bold else FontWeight.Normal
                                )
                            },
                            onClick = {
                                viewModel.selectSort(option)
                                showSortMenu = false
                            }
                        )
                    }
                }
            }
        }

        // Each keystroke goes to the ViewModel; the same query also drives the local favorites
        // filter above when saved-only mode is on.
        IosSearchField(
            value = uiState.searchQuery,
            onValueChange = { viewModel.onSearchChange(it) },
            placeholder = "Search station, road or host",
            testTag = "list_search_input"
        )

        Spacer(Modifier.height(8.dp))

        // Filter row
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .horizontalScroll(rememberScrollState())
                .padding(horizontal = 16.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top
        ) {
            // Sits in a row whose padding comes after horizontalScroll, so the 16dp inset scrolls
            // with the chips. This chip only opens the city sheet; it is drawn selected whenever a
            // city filter is set and shows that city's name.
            FilterChip(
                selected = uiState.selectedCity != null,
                onClick = { showCityPicker = true },
                label = {
                    Text(uiState.selectedCity ?: "All cities")
                },
                modifier = Modifier.testTag("city_picker_chip"),
                leadingIcon = {
                    Icon(
                        imageVector = Icons.Outlined.Place,
                        contentDescription = null,
                        modifier = Modifier.size(FilterChipDefaults.IconSize)
                    )
                },
                trailingIcon = {
                    Icon(
                        imageVector = Icons.Filled.ArrowDropDown,
                        contentDescription = null
                    )
                },
                shape = CircleShape,
                colors = FilterChipDefaults.filterChipColors(
                    containerColor = PakWhite,
                    selectedContainerColor = PakBluePrimary,
                    selectedLabelColor = PakWhite,
                    selectedLeadingIconColor = PakWhite,
                    selectedTrailingIconColor = PakWhite
                ),
                border = null
            )

            // The Box anchors the connector DropdownMenu under its chip.
            Box {
                FilterChip(
                    selected = uiState.selectedConnector != null,
                    onClick = { showConnectorMenu = true },
                    label = { Text(uiState.selectedConnector ?: "Connector") },
                    trailingIcon = {
                        Icon(
                            imageVector = Icons.Filled.ArrowDropDown,
                            contentDescription = null
                        )
                    },
                    shape = CircleShape,
                    colors = FilterChipDefaults.filterChipColors(
                        containerColor = PakWhite,
                        selectedContainerColor = PakBluePrimary,
                        selectedLabelColor = PakWhite,
                        selectedTrailingIconColor = PakWhite
                    ),
                    border = null
                )
                DropdownMenu(
                    expanded = showConnectorMenu,
                    onDismissRequest = { showConnectorMenu = false }
                ) {
                    // Passing null clears the connector filter, which also returns the chip to its
                    // unselected "Connector" label.
                    DropdownMenuItem(
                        text = { Text("Any connector") },
                        onClick = {
                            viewModel.selectConnector(null)
                            showConnectorMenu = false
                        }
                    )
                    // One entry per value in PakEvConstants.CONNECTORS; the chosen string is sent
                    // as is and becomes the chip label.
                    PakEvConstants.CONNECTORS.forEach { type ->
                        DropdownMenuItem(
                            text = { Text(type) },
                            onClick = {
                                viewModel.selectConnector(type)
                                showConnectorMenu = false
                            }
                        )
                    }
                }
            }

            // Free now and Bookable keep no local state: the tap calls the ViewModel and the
            // selected look follows uiState.
            FilterChip(
                selected = uiState.onlyFreeNow,
                onClick = { viewModel.toggleFreeNow() },
                label = { Text("Free now") },
                shape = CircleShape,
                colors = FilterChipDefaults.filterChipColors(
                    containerColor = PakWhite,
                    selectedContainerColor = PakBluePrimary,
                    selectedLabelColor = PakWhite
                ),
                border = null
            )

            FilterChip(
                selected = uiState.onlyBookable,
                onClick = { viewModel.toggleBookable() },
                label = { Text("Bookable") },
                shape = CircleShape,
                colors = FilterChipDefaults.filterChipColors(
                    containerColor = PakWhite,
                    selectedContainerColor = PakBluePrimary,
                    selectedLabelColor = PakWhite
                ),
                border = null
            )

            // The count in the label is the size of all favorites, not of the search-filtered list
            // that the subtitle reports.
            FilterChip(
                selected = uiState.onlySaved,
                onClick = { viewModel.toggleSavedOnly() },
                label = { Text("Saved (${favoriteChargers.size})") },
                leadingIcon = {
                    Icon(
                        imageVector = Icons.Outlined.Bookmark,
                        contentDescription = null,
                        modifier = Modifier.size(FilterChipDefaults.IconSize)
                    )
                },
                shape = CircleShape,
                colors = FilterChipDefaults.filterChipColors(
                    containerColor = PakWhite,
                    selectedContainerColor = PakBluePrimary,
                    selectedLabelColor = PakWhite,
                    selectedLeadingIconColor = PakWhite
                ),
                border = null
            )
        }

        // Drawn above the list whenever uiState reports offline, so cached or saved results stay
        // visible beneath it.
        OfflineBanner(isOffline = uiState.isOffline)

        // The spinner is driven by uiState.isRefreshing, so it stays up until the ViewModel clears
        // that flag after refresh().
        PullToRefreshBox(
            isRefreshing = uiState.isRefreshing,
            onRefresh = { viewModel.refresh() },
            modifier = Modifier.fillMaxSize()
        ) {
            // Branch order matters: loading beats error, error beats empty, and the list shows
            // only when none of these apply.
            when {
                // The skeleton is skipped in saved-only mode, so favorites stay visible while a
                // remote load is running.
                uiState.isLoading && !uiState.onlySaved -> {
                    SkeletonCardList(count = 5)
                }
                // An error replaces the content only when there is nothing to show and saved-only
                // mode is off; the branch condition has already checked errorMessage is not null.
                // The action reloads from scratch with forceRefresh = true.
                uiState.errorMessage != null && displayedChargers.isEmpty() && !uiState.onlySaved -> {
                    ErrorStateCard(
                        message = uiState.errorMessage!!,
                        onRetry = { viewModel.loadInitial(forceRefresh = true) }
                    )
                }
                // Reached with an empty list and no blocking error; the title, text and action all
                // depend on saved-only mode.
                displayedChargers.isEmpty() -> {
                    EmptyStateCard(
                        title = if (uiState.onlySaved) "No saved chargers yet" else "No chargers match",
                        message = if (uiState.onlySaved) {
                            "Tap the bookmark icon on any charger to save it here for quick offline access."
                        } else {
                            "Try switching city, connector, or clearing your search."
                        },
                        actionLabel = if (uiState.onlySaved) "Browse all" else "Reset filters",
                        onAction = {
                            if (uiState.onlySaved) {
                                // In saved-only mode the action turns that mode off and returns to
                                // the ViewModel's full results.
                                viewModel.toggleSavedOnly()
                            } else {
                                // The reset clears search, city and connector only; the free-now
                                // and bookable toggles and the sort choice stay as they are.
                                viewModel.onSearchChange("")
                                viewModel.selectCity(null)
                                viewModel.selectConnector(null)
                            }
                        }
                    )
                }
                else -> {
                    // Uses the shared listState, so the load-more check above sees this list's
                    // layout.
                    LazyColumn(
                        modifier = Modifier.fillMaxSize(),
                        state = listState,
                        contentPadding = PaddingValues(16.dp),
                        verticalArrangement = Arrangement.spacedBy(12.dp)
                    ) {
                        // Rows are keyed by charger id, which keeps scroll position and row state
                        // stable when pages are appended; LazyColumn throws if two chargers share
                        // an id.
                        items(
                            displayedChargers.size,
                            key = ChargerItemsKeyLambda({ it.id }, displayedChargers),
                            contentType = ChargerItemsContentTypeLambda(ChargerItemsNullLambda, displayedChargers)
                        ) { index ->
                            ChargerItemContent(displayedChargers, viewModel, onChargerClick, favoriteIds).invoke(this, index)
                        }

                        // The footer is added as one more item while a page loads, which also
                        // raises totalItemsCount for the load-more check.
                        if (uiState.isLoadingMore) {
                            item {
                                Row(
                                    modifier = Modifier
                                        .fillMaxWidth()
                                        .padding(vertical = 12.dp),
                                    horizontalArrangement = Arrangement.Center,
                                    verticalAlignment = Alignment.CenterVertically
                                ) {
                                    CircularProgressIndicator(
                                        modifier = Modifier.size(20.dp),
                                        strokeWidth = 2.dp,
                                        color = PakBluePrimary
                                    )
                                    Spacer(Modifier.width(8.dp))
                                    Text(
                                        text = "Loading more stations…",
                                        color = PakTextMuted,
                                        style = MaterialTheme.typography.labelMedium
                                    )
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    // Shown while the local flag is set; dismissing the sheet or picking a row clears it.
    if (showCityPicker) {
        ModalBottomSheet(
            onDismissRequest = { showCityPicker = false },
            containerColor = PakWhite
        ) {
            Column(modifier = Modifier.fillMaxWidth().padding(bottom = 24.dp)) {
                Text(
                    text = "Select city",
                    modifier = Modifier.padding(horizontal = 20.dp, vertical = 10.dp),
                    color = PakNavy,
                    style = MaterialTheme.typography.titleLarge
                )
                HorizontalDivider(color = PakDivider)
                // Uses the city list from uiState when there is one; otherwise it builds entries
                // from PakEvConstants.CITIES with a count of 0, so the picker works before city
                // data arrives.
                val cityOptions = if (uiState.cities.isNotEmpty()) {
                    uiState.cities
                } else {
                    PakEvConstants.CITIES.map { CityInfo(it, 0) }
                }
                // The fixed 380dp height keeps a long city list scrolling inside the sheet instead
                // of sizing the sheet to every city.
                LazyColumn(modifier = Modifier.fillMaxWidth().height(380.dp)) {
                    // The first row clears the city filter and is highlighted while no city is
                    // selected.
                    item {
                        Row(
                            modifier = Modifier
                                .fillMaxWidth()
                                .clickable {
                                    viewModel.selectCity(null)
                                    showCityPicker = false
                                }
                                .padding(horizontal = 20.dp, vertical = 14.dp),
                            horizontalArrangement = Arrangement.SpaceBetween,
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            Text(
                                text = "All cities in Pakistan",
                                color = if (uiState.selectedCity == null) PakBluePrimary else PakTextPrimary,
                                fontWeight = if (uiState.selectedCity == null) FontWeight.Bold else FontWeight.Normal,
                                style = MaterialTheme.typography.bodyLarge
                            )
                        }
                        HorizontalDivider(color = PakDivider)
                    }
                    // Cities are keyed by name, so names must be unique in the list; a match with
                    // selectedCity is drawn blue and bold.
                    items(
                        cityOptions.size,
                        key = CityItemsKeyLambda({ it.name }, cityOptions),
                        contentType = CityItemsContentTypeLambda(CityItemsNullLambda, cityOptions)
                    ) { index ->
                        CityItemContent(cityOptions, viewModel, uiStateHolder, cityPickerShown).invoke(this, index)
                    }
                }
            }
        }
    }
}
