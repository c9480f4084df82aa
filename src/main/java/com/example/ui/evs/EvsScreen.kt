/*
 * Renders the EV listing screen: a title with a max-price dropdown, a search field, a type chip
 * row, an offline banner, and a pull-to-refresh area below them. That area shows a skeleton, an
 * error card, an empty card or a grid of EV cards. All data shown comes from the view model's
 * uiState flow, and every user action goes back to a view model method. The only state the screen
 * keeps itself is whether the price menu is open. Each grid card builds its price and range text
 * from an EvSummary and shows a shared placeholder when there is no image or the image fails to
 * load.
 */
package com.example.ui.evs

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.DirectionsCar
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import coil.compose.SubcomposeAsyncImage
import com.example.data.model.EvSummary
import com.example.data.model.PakEvConstants
import com.example.ui.components.EmptyStateCard
import com.example.ui.components.ErrorStateCard
import com.example.ui.components.IosChipRow
import com.example.ui.components.IosLargeTitle
import com.example.ui.components.IosMenuButton
import com.example.ui.components.IosSearchField
import com.example.ui.components.OfflineBanner
import com.example.ui.components.SkeletonCardList
import com.example.ui.components.formatEvPrice
import com.example.ui.theme.PakBlueAccent
import com.example.ui.theme.PakBluePrimary
import com.example.ui.theme.PakBlueSoftSurface
import com.example.ui.theme.PakNavy
import com.example.ui.theme.PakWhite

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun EvsScreen(
    viewModel: EvsViewModel,
    onOpenEvDetail: (String) -> Unit,
) {
    // Collection pauses while the lifecycle is below STARTED, and each new emission recomposes the
    // screen with a fresh snapshot.
    val uiState by viewModel.uiState.collectAsStateWithLifecycle()
    
    // UI-only flag for the price dropdown; it survives recomposition but resets if the screen
    // leaves composition, and it is never passed to the view model.
    val maxPriceExpanded = remember { mutableStateOf(false) }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .windowInsetsPadding(WindowInsets.statusBars)
            .padding(top = 8.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // iOS Large Title
        IosLargeTitle(
            title = "EVs",
            trailing = {
                Box(contentAlignment = Alignment.TopStart) {
                    // The button shows the current option's label and is highlighted only when
                    // that option carries a non-null maxPkr, so an option without a cap leaves it
                    // inactive.
                    IosMenuButton(
                        label = uiState.selectedMaxPrice.label,
                        isActive = uiState.selectedMaxPrice.maxPkr != null,
                        onClick = { maxPriceExpanded.value = true },
                        modifier = Modifier.padding(bottom = 6.dp),
                    )
                    // The menu is anchored to the enclosing Box, which is why the button and the
                    // menu share that Box.
                    DropdownMenu(
                        expanded = maxPriceExpanded.value,
                        onDismissRequest = { maxPriceExpanded.value = false },
                    ) {
                        // Picking an option forwards it to the view model and then always closes
                        // the menu.
                        EV_MAX_PRICE_OPTIONS.forEach { option ->
                            DropdownMenuItem(
                                text = { Text(option.label) },
                                onClick = {
                                    viewModel.selectMaxPrice(option)
                                    maxPriceExpanded.value = false
                                },
                            )
                        }
                    }
                }
            },
        )

        // iOS Floating Search
        IosSearchField(
            value = uiState.searchQuery,
            placeholder = "Search BYD, MG, Changan…",
            onValueChange = viewModel::onSearchChange,
            testTag = "evs_search_input",
        )

        // iOS Pills filter row for EV type
        IosChipRow(
            options = PakEvConstants.EV_TYPES,
            isSelected = { it == uiState.selectedType },
            onSelect = viewModel::selectType,
        )

        // Offline notification banner
        OfflineBanner(isOffline = uiState.isOffline)

        // The refresh spinner follows isRefreshing, which is separate from isLoading, so a
        // pull-to-refresh keeps the current content visible instead of showing the skeleton.
        PullToRefreshBox(
            isRefreshing = uiState.isRefreshing,
            onRefresh = viewModel::refresh,
            modifier = Modifier.fillMaxSize(),
        ) {
            // Branch order matters: loading wins over everything, and an error only replaces the
            // content when there are no EVs, so an error with cached results still shows the grid.
            when {
                uiState.isLoading -> SkeletonCardList()
                uiState.errorMessage != null && uiState.evs.isEmpty() -> {
                    // The !! relies on the branch condition having just seen a non-null message in
                    // the same uiState snapshot.
                    ErrorStateCard(
                        message = uiState.errorMessage!!,
                        onRetry = { viewModel.loadEvs(forceRefresh = true) },
                    )
                }
                // This branch is reached only with no error, or with an error handled above, so an
                // empty list here means the filters matched nothing.
                uiState.evs.isEmpty() -> {
                    // Reset puts each filter back to its starting value (empty query, type "All",
                    // first entry of EV_MAX_PRICE_OPTIONS) through three separate view model
                    // calls.
                    EmptyStateCard(
                        title = "No EVs found",
                        message = "Try broadening your vehicle type or max price filter.",
                        icon = Icons.Outlined.DirectionsCar,
                        actionLabel = "Reset filters",
                        onAction = {
                            viewModel.onSearchChange("")
                            viewModel.selectType("All")
                            viewModel.selectMaxPrice(EV_MAX_PRICE_OPTIONS.first())
                        },
                    )
                }
                else -> {
                    // Adaptive grid of EV cards, keyed by slug
                    LazyVerticalGrid(
                        columns = GridCells.Adaptive(minSize = 164.dp),
                        modifier = Modifier.fillMaxSize(),
                        contentPadding = PaddingValues(16.dp),
                        verticalArrangement = Arrangement.spacedBy(12.dp),
                        horizontalArrangement = Arrangement.spacedBy(12.dp),
                    ) {
                        // The list is read once so the key lambda and the item content index the
                        // same list instance.
                        val evsList = uiState.evs
                        // Keys by slug so item state stays with the same EV when the list
                        // reorders; slugs must be unique within the list, because lazy grids
                        // reject duplicate keys at runtime.
                        items(count = evsList.size, key = { index -> evsList[index].slug }) { idx ->
                            val summary = evsList[idx]
                            // Only the slug is passed on to the detail callback.
                            EvGridCard(
                                summary = summary,
                                onClick = { onOpenEvDetail(summary.slug) },
                            )
                        }
                    }
                }
            }
        }
    }
}

@Composable
private fun EvGridCard(
    summary: EvSummary,
    onClick: () -> Unit,
) {
    // The per-slug test tag lets UI tests target one specific card.
    Card(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(16.dp))
            .clickable(onClick = onClick)
            .testTag("ev_card_${summary.slug}"),
        shape = RoundedCornerShape(18.dp),
        colors = CardDefaults.cardColors(containerColor = PakWhite),
        elevation = CardDefaults.cardElevation(defaultElevation = 0.dp),
    ) {
        Column {
            // A null or blank image skips the network load entirely, and the loading and error
            // slots reuse the same placeholder, so the image area stays 116dp tall in every case.
            if (summary.image.isNullOrBlank()) {
                EvImagePlaceholder()
            } else {
                SubcomposeAsyncImage(
                    model = summary.image,
                    contentDescription = summary.name,
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(116.dp),
                    loading = ComposableSingletonsEvsScreen.cardImageLoading,
                    error = ComposableSingletonsEvsScreen.cardImageError,
                    contentScale = ContentScale.Crop,
                )
            }

            Column(modifier = Modifier.padding(12.dp)) {
                // The type label is omitted for a null or blank type, and the name then sits
                // directly under the 2dp spacer.
                if (!summary.type.isNullOrBlank()) {
                    Text(
                        text = summary.type,
                        style = MaterialTheme.typography.labelSmall,
                        color = PakBlueAccent,
                        fontWeight = FontWeight.SemiBold,
                    )
                }

                Spacer(Modifier.height(2.dp))
                Text(
                    text = summary.name,
                    style = MaterialTheme.typography.titleSmall,
                    color = PakNavy,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                )

                Spacer(Modifier.height(6.dp))
                // formatEvPrice receives the summary's numeric price and its text fallback; how it
                // chooses between them lives in that function.
                val priceLabel = formatEvPrice(summary.priceNumber(), summary.priceTextFallback())
                // A range is shown only when both ends are known and the upper one is strictly
                // greater; for example, from 8,000,000 to 9,500,000 shows the label, then a dash,
                // then the formatted 9,500,000. Equal values, a lower upper value or a missing end
                // show the single label.
                val displayedPrice = if (
                    summary.priceFromPkr != null &&
                    summary.priceToPkr != null &&
                    summary.priceToPkr > summary.priceFromPkr
                ) {
                    "$priceLabel – ${formatEvPrice(summary.priceToPkr, null)}"
                } else {
                    priceLabel
                }
                Text(
                    text = displayedPrice,
                    style = MaterialTheme.typography.titleSmall,
                    color = PakBluePrimary,
                    fontWeight = FontWeight.Bold,
                )

                // A null or zero range hides the badge and its spacer.
                val rangeKm = summary.rangeKmInt()
                if (rangeKm != null && rangeKm > 0) {
                    Spacer(Modifier.height(4.dp))
                    // For example, 520 km with cycle "NEDC" reads "520 km (NEDC)", and without a
                    // cycle it reads "520 km range".
                    val rangeCycleTag = if (!summary.rangeCycle.isNullOrBlank()) " (${summary.rangeCycle})" else " range"
                    Surface(
                        shape = RoundedCornerShape(8.dp),
                        color = PakBlueSoftSurface,
                    ) {
                        Text(
                            text = "${rangeKm} km$rangeCycleTag",
                            style = MaterialTheme.typography.labelSmall,
                            color = PakNavy,
                            modifier = Modifier.padding(horizontal = 8.dp, vertical = 4.dp),
                        )
                    }
                }
            }
        }
    }
}

/**
 * The default height of 116 matches the card image height, so the card keeps its size whether the
 * placeholder or the image is shown; the height is a plain Int converted to dp.
 */
@Composable
fun EvImagePlaceholder(height: Int = 116) {
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(height.dp)
            .background(PakBlueSoftSurface),
        contentAlignment = Alignment.Center,
    ) {
        Icon(
            imageVector = Icons.Outlined.DirectionsCar, // vehicle placeholder graphic
            contentDescription = "EV placeholder",
            modifier = Modifier.size(44.dp),
            tint = PakBluePrimary,
        )
    }
}
