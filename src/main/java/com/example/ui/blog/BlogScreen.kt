/*
 * Renders a news list from the view model's UI state: a title, a search field, category chips, an
 * offline banner, and a pull-to-refresh area whose body switches among loading skeletons, an error
 * card, an empty card and a lazy list of article cards. User input goes back to the view model
 * through method references for search, category, refresh and reload. State comes in through
 * lifecycle-aware collection. Tapping a card passes that article's slug to the caller's callback.
 * BlogCard lays out one summary and falls back to BlogImagePlaceholder when the image is absent,
 * still loading or fails.
 */
package com.example.ui.blog

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Article
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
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
import com.example.data.model.BlogSummary
import com.example.ui.components.EmptyStateCard
import com.example.ui.components.ErrorStateCard
import com.example.ui.components.IosChipRow
import com.example.ui.components.IosLargeTitle
import com.example.ui.components.IosSearchField
import com.example.ui.components.OfflineBanner
import com.example.ui.components.SkeletonCardList
import com.example.ui.theme.PakBlueAccent
import com.example.ui.theme.PakBluePrimary
import com.example.ui.theme.PakBlueSoftSurface
import com.example.ui.theme.PakNavy
import com.example.ui.theme.PakTextMuted
import com.example.ui.theme.PakWhite

/**
 * The opt-in covers the Material3 APIs marked experimental that this screen calls.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun BlogScreen(
    viewModel: BlogViewModel,
    onOpenArticle: (String) -> Unit
) {
    // Collection follows the lifecycle, so it pauses while the screen is not at least started.
    // Every field below is read through state.value at composition time, so a new state recomposes
    // the readers with the latest values.
    val state = viewModel.uiState.collectAsStateWithLifecycle()

    Column(
        modifier = Modifier
            .fillMaxSize()
            .windowInsetsPadding(WindowInsets.statusBars)
            .padding(top = 8.dp)
    ) {
        IosLargeTitle("News")

        IosSearchField(
            value = state.value.searchQuery,
            placeholder = "Search articles",
            onValueChange = viewModel::onSearchChange,
            testTag = "blog_search_input",
        )

        IosChipRow(
            options = state.value.categories,
            isSelected = { it == state.value.selectedCategory },
            onSelect = viewModel::selectCategory,
        )

        OfflineBanner(isOffline = state.value.isOffline)

        PullToRefreshBox(
            isRefreshing = state.value.isRefreshing,
            onRefresh = viewModel::refresh,
            modifier = Modifier.fillMaxSize(),
        ) {
            // Branch order decides what shows. Loading beats everything. The error card appears
            // only when there are no articles, so a failed refresh that still has three cached
            // articles falls through to the list. The empty card covers a blank result with no
            // error.
            when {
                state.value.isLoading -> SkeletonCardList(count = 4)

                state.value.errorMessage != null && state.value.articles.isEmpty() -> {
                    // The non-null assertion relies on the branch condition just checked. Retry
                    // asks the view model for a forced reload rather than a cached one.
                    ErrorStateCard(
                        message = state.value.errorMessage!!,
                        onRetry = { viewModel.loadArticles(forceRefresh = true) },
                    )
                }

                state.value.articles.isEmpty() -> {
                    // Reset makes two calls in order: it clears the search text and then selects
                    // the "All" option.
                    EmptyStateCard(
                        title = "No articles found",
                        message = "Try choosing All categories or clearing your search.",
                        icon = Icons.Outlined.Article,
                        actionLabel = "Reset",
                        onAction = {
                            viewModel.onSearchChange("")
                            viewModel.selectCategory("All")
                        },
                    )
                }

                else -> {
                    LazyColumn(
                        modifier = Modifier.fillMaxSize(),
                        contentPadding = PaddingValues(16.dp),
                        verticalArrangement = Arrangement.spacedBy(14.dp),
                    ) {
                        // Slug keys tie each row's composition state to its article when the list
                        // reorders or filters. Compose requires keys to be unique, so two articles
                        // sharing a slug would fail here.
                        items(state.value.articles, key = { it.slug }) { article ->
                            BlogCard(
                                summary = article,
                                onClick = { onOpenArticle(article.slug) },
                            )
                        }
                    }
                }
            }
        }
    }
}

@Composable
private fun BlogCard(
    summary: BlogSummary,
    onClick: () -> Unit,
) {
    val shape = RoundedCornerShape(18.dp)
    // Clipping before clickable bounds the touch ripple to the same 18dp rounded shape the card
    // draws. The test tag embeds the slug, so each card can be found individually.
    Card(
        modifier = Modifier
            .fillMaxWidth()
            .clip(shape)
            .clickable(onClick = onClick)
            .testTag("blog_card_${summary.slug}"),
        shape = shape,
        colors = CardDefaults.cardColors(containerColor = PakWhite),
        elevation = CardDefaults.cardElevation(defaultElevation = 0.dp),
    ) {
        Column {
            // An image is used only when the string is neither null nor blank. Its loading and
            // error slots use the same 160dp height as the loaded image, so the card does not
            // change size as the load resolves. With no image, the placeholder takes its shorter
            // default of 140dp.
            if (!summary.image.isNullOrBlank()) {
                SubcomposeAsyncImage(
                    model = summary.image,
                    contentDescription = summary.title,
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(160.dp),
                    loading = { BlogImagePlaceholder(height = 160) },
                    error = { BlogImagePlaceholder(height = 160) },
                    contentScale = ContentScale.Crop,
                )
            } else {
                BlogImagePlaceholder()
            }

            Column(modifier = Modifier.padding(16.dp)) {
                // SpaceBetween puts the category chip at the start and the read time at the end.
                // When the chip is skipped, the read time is the only child and sits at the start.
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // The chip is drawn only for a non-blank category, but the read-time text
                    // always appears, even when readMinutes is zero.
                    if (summary.category.isNotBlank()) {
                        Surface(shape = RoundedCornerShape(8.dp), color = PakBlueSoftSurface) {
                            Text(
                                text = summary.category,
                                modifier = Modifier.padding(horizontal = 8.dp, vertical = 4.dp),
                                color = PakBluePrimary,
                                fontWeight = FontWeight.SemiBold,
                                style = MaterialTheme.typography.labelSmall,
                            )
                        }
                    }
                    Text(
                        text = "${summary.readMinutes} min read",
                        color = PakTextMuted,
                        style = MaterialTheme.typography.labelSmall,
                    )
                }

                Spacer(Modifier.height(8.dp))
                // The title is capped at two lines and ellipsized, which keeps card heights
                // bounded in the list.
                Text(
                    text = summary.title,
                    color = PakNavy,
                    style = MaterialTheme.typography.titleMedium,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                )

                // The summary and its spacer are skipped together when blank, so there is no stray
                // 6dp gap.
                if (summary.summary.isNotBlank()) {
                    Spacer(Modifier.height(6.dp))
                    Text(
                        text = summary.summary,
                        color = PakTextMuted,
                        style = MaterialTheme.typography.bodyMedium,
                        maxLines = 3,
                        overflow = TextOverflow.Ellipsis,
                    )
                }

                // take(10) keeps at most the first ten characters, so "abcdefghijkl" shows as
                // "abcdefghij" and a shorter string is shown whole.
                if (summary.date.isNotBlank()) {
                    Spacer(Modifier.height(8.dp))
                    Text(
                        text = summary.date.take(10),
                        color = PakBlueAccent,
                        style = MaterialTheme.typography.labelSmall,
                    )
                }
            }
        }
    }
}

/**
 * Shared within the module. The 140dp default serves cards without an image, and callers pass 160
 * to match a loaded image's height.
 */
@Composable
internal fun BlogImagePlaceholder(height: Int = 140) {
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(height.dp)
            .background(PakBlueSoftSurface),
        contentAlignment = Alignment.Center,
    ) {
        // The icon is centered in the full-width tinted box and keeps a fixed 44dp size whatever
        // the box height.
        Icon(
            imageVector = Icons.Outlined.Article,
            tint = PakBluePrimary,
            contentDescription = "Article illustration",
            modifier = Modifier.size(44.dp),
        )
    }
}
