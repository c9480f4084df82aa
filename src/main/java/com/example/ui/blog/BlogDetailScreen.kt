/*
 * Renders one blog article as a scrolling screen and turns each of its body blocks into Compose
 * layout. BlogDetailScreen collects detailState from the view model, asks it to load the article
 * for the given slug, and picks a loading, error or content view from that state. The content view
 * draws the header image, metadata row, title, summary and takeaways, then hands each body block
 * to RenderArticleBlock and ends with a tappable sources list. RenderArticleBlock reads only the
 * block it is given; list and stats blocks carry JSON elements that are turned into text or
 * StatItem values here. Sharing and source links leave the screen through Android intents started
 * from the composition's context.
 */
package com.example.ui.blog

import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.outlined.Info
import androidx.compose.material.icons.outlined.OpenInNew
import androidx.compose.material.icons.outlined.Share
import androidx.compose.material.icons.outlined.WarningAmber
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.material3.minimumInteractiveComponentSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import coil.compose.SubcomposeAsyncImage
import com.example.data.model.ArticleBlock
import com.example.data.model.StatItem
import com.example.ui.components.ErrorStateCard
import com.example.ui.components.OfflineBanner
import com.example.ui.components.SkeletonCardList
import com.example.ui.evs.extractSourcePair
import com.example.ui.theme.PakAmberSoft
import com.example.ui.theme.PakAmberWarning
import com.example.ui.theme.PakBluePrimary
import com.example.ui.theme.PakBlueSoftSurface
import com.example.ui.theme.PakDivider
import com.example.ui.theme.PakErrorRed
import com.example.ui.theme.PakErrorSoft
import com.example.ui.theme.PakNavy
import com.example.ui.theme.PakOffWhite
import com.example.ui.theme.PakTextMuted
import com.example.ui.theme.PakTextPrimary
import com.example.ui.theme.PakWhite
import java.util.Locale
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun BlogDetailScreen(
    slug: String,
    viewModel: BlogViewModel,
    onBack: () -> Unit
) {
    // Collecting with lifecycle awareness stops the flow collection while the screen is below
    // STARTED, so state reflects the last value seen before that.
    val state by viewModel.detailState.collectAsStateWithLifecycle()
    // Captured once per composition so the share and link click handlers, which run outside
    // composition, can start activities.
    val context = LocalContext.current

    // Keyed on slug, so loadArticle runs on first composition and again only when the slug
    // changes; ordinary recompositions do not reload. Retry in the error card calls the same
    // method directly.
    LaunchedEffect(slug) {
        viewModel.loadArticle(slug)
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = {
                    Text(
                        text = state.article?.category?.takeIf { it.isNotBlank() } ?: "Article",
                        color = PakNavy,
                        style = MaterialTheme.typography.titleMedium
                    )
                },
                navigationIcon = {
                    IconButton(onClick = onBack, modifier = Modifier.minimumInteractiveComponentSize()) {
                        // minimumInteractiveComponentSize keeps the touch target at the Material
                        // minimum even though the icon itself is smaller.
                        blogBackIconLambda()
                    }
                },
                actions = {
                    state.article?.let { article ->
                        IconButton(
                            onClick = {
                                val shareText = "${article.title}\n${article.url.orEmpty()}"
                                val send = Intent(Intent.ACTION_SEND).apply {
                                    // When url is null, orEmpty makes the text end in a bare
                                    // newline; trim removes it. For example title "Solar basics"
                                    // with no url shares "Solar basics" rather than "Solar
                                    // basics\n".
                                    putExtra(Intent.EXTRA_TEXT, shareText.trim())
                                    // The chooser lets the user pick any app that accepts plain
                                    // text; the share button only exists while an article is
                                    // loaded.
                                    type = "text/plain"
                                }
                                context.startActivity(Intent.createChooser(send, "Share article"))
                            },
                            modifier = Modifier.minimumInteractiveComponentSize()
                        ) {
                            // contentDescription gives screen readers a label because the button
                            // has no visible text.
                            blogShareIconLambda()
                        }
                    }
                },
                colors = TopAppBarDefaults.topAppBarColors(
                    containerColor = PakOffWhite
                )
            )
        },
        containerColor = PakOffWhite
    ) { innerPadding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(innerPadding)
        ) {
            // Shown above every branch below, so the offline notice stays visible during loading,
            // errors and the loaded article alike.
            OfflineBanner(isOffline = state.isOffline)

            // Branch order matters: loading wins even when an article is already present, and an
            // error is shown only when there is no article to fall back on. If nothing is loading,
            // there is no error and no article, only the banner is drawn.
            when {
                state.isLoading -> {
                    // Three placeholder cards stand in for the article while loading.
                    SkeletonCardList(count = 3)
                }

                // An error that arrives while an article is still held does not replace it; the
                // article branch below handles that case.
                state.errorMessage != null && state.article == null -> {
                    ErrorStateCard(
                        message = state.errorMessage!!,
                        onRetry = { viewModel.loadArticle(slug) }
                    )
                }

                state.article != null -> {
                    // The non-null assertion relies on the check in the branch condition, since a
                    // delegated state property cannot be smart cast.
                    val detail = state.article!!
                    // Scroll is applied before padding, so the 16dp padding scrolls with the
                    // content instead of framing a fixed viewport.
                    Column(
                        modifier = Modifier
                            .fillMaxSize()
                            .verticalScroll(rememberScrollState())
                            .padding(16.dp)
                    ) {
                        // Both null and blank image values skip the whole image card and its
                        // trailing spacer.
                        if (!detail.image.isNullOrBlank()) {
                            Surface(
                                modifier = Modifier.fillMaxWidth(),
                                shape = RoundedCornerShape(16.dp),
                                border = BorderStroke(1.dp, PakDivider)
                            ) {
                                // The loading and error slots draw the same 190dp placeholder, so a
                                // slow or failed image load keeps the space without showing a
                                // broken image.
                                SubcomposeAsyncImage(
                                    model = detail.image,
                                    contentDescription = detail.title,
                                    modifier = Modifier
                                        .fillMaxWidth()
                                        .height(190.dp),
                                    contentScale = ContentScale.Crop,
                                    loading = blogLoadingPlaceholderLambda,
                                    error = blogErrorPlaceholderLambda
                                )
                            }
                            // Lives inside the if so no gap is left at the top when there is no
                            // image.
                            Spacer(modifier = Modifier.height(14.dp))
                        }

                        Row(
                            horizontalArrangement = Arrangement.spacedBy(8.dp),
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            // The category chip is dropped for a blank category, leaving only the
                            // read time and date in the row.
                            if (detail.category.isNotBlank()) {
                                Surface(
                                    shape = RoundedCornerShape(8.dp),
                                    color = PakBlueSoftSurface
                                ) {
                                    Text(
                                        text = detail.category,
                                        style = MaterialTheme.typography.labelMedium,
                                        color = PakBluePrimary,
                                        modifier = Modifier.padding(horizontal = 10.dp, vertical = 4.dp)
                                    )
                                }
                            }
                            // take(10) keeps at most the first ten characters of date; a shorter
                            // string is shown whole and an empty one leaves the text ending after
                            // the bullet.
                            Text(
                                text = "${detail.readMinutes} min read • ${detail.date.take(10)}",
                                style = MaterialTheme.typography.labelMedium,
                                color = PakTextMuted
                            )
                        }

                        Spacer(modifier = Modifier.height(10.dp))

                        Text(
                            text = detail.title,
                            style = MaterialTheme.typography.headlineMedium,
                            color = PakNavy
                        )

                        // The spacer sits inside the check so a blank summary leaves no extra gap
                        // under the title.
                        if (detail.summary.isNotBlank()) {
                            Spacer(modifier = Modifier.height(8.dp))
                            Text(
                                text = detail.summary,
                                style = MaterialTheme.typography.bodyLarge,
                                color = PakTextMuted
                            )
                        }

                        // The takeaways card is drawn only for a non-empty list; each entry
                        // becomes one bulleted line in list order.
                        if (detail.takeaways.isNotEmpty()) {
                            Spacer(modifier = Modifier.height(16.dp))
                            Surface(
                                modifier = Modifier.fillMaxWidth(),
                                shape = RoundedCornerShape(16.dp),
                                color = PakBlueSoftSurface,
                                border = BorderStroke(1.dp, PakDivider)
                            ) {
                                Column(
                                    modifier = Modifier.padding(16.dp),
                                    verticalArrangement = Arrangement.spacedBy(6.dp)
                                ) {
                                    Text(
                                        text = "Key takeaways",
                                        style = MaterialTheme.typography.titleMedium,
                                        color = PakNavy
                                    )
                                    detail.takeaways.forEach { takeaway ->
                                        Text(
                                            text = "• $takeaway",
                                            style = MaterialTheme.typography.bodyMedium,
                                            color = PakTextPrimary
                                        )
                                    }
                                }
                            }
                        }

                        // Separates the header section from the body blocks whether or not the
                        // takeaways card was drawn.
                        Spacer(modifier = Modifier.height(18.dp))

                        // Each block is followed by a 12dp spacer even when RenderArticleBlock
                        // draws nothing for it, so a blank block still adds a 12dp gap.
                        detail.body.forEach { block ->
                            RenderArticleBlock(block)
                            Spacer(modifier = Modifier.height(12.dp))
                        }

                        // The whole sources section, heading included, is skipped when the list is
                        // empty.
                        if (detail.sources.isNotEmpty()) {
                            Spacer(modifier = Modifier.height(12.dp))
                            Text(
                                text = "Sources",
                                style = MaterialTheme.typography.titleMedium,
                                color = PakNavy
                            )
                            Spacer(modifier = Modifier.height(8.dp))
                            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                                // Each source element is reduced by extractSourcePair to a pair
                                // whose first value is shown as the name and whose nullable second
                                // value is used as the link.
                                detail.sources.forEach { sourceElement ->
                                    val source = extractSourcePair(sourceElement)
                                    val name = source.first
                                    val url = source.second
                                    Surface(
                                        modifier = Modifier
                                            .fillMaxWidth()
                                            .clip(RoundedCornerShape(12.dp))
                                            .clickable(enabled = !url.isNullOrBlank()) {
                                                // The null check is still needed inside the lambda
                                                // because isNullOrBlank in the enabled argument does
                                                // not smart cast url here.
                                                if (url != null) {
                                                    // Any exception from startActivity, for instance
                                                    // when no installed app can handle the URI, is
                                                    // swallowed and the tap simply does nothing.
                                                    runCatching {
                                                        context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
                                                    }
                                                }
                                            },
                                        shape = RoundedCornerShape(12.dp),
                                        color = PakWhite
                                    ) {
                                        Row(
                                            modifier = Modifier.padding(12.dp),
                                            horizontalArrangement = Arrangement.SpaceBetween,
                                            verticalAlignment = Alignment.CenterVertically
                                        ) {
                                            // weight(1f) lets a long name wrap inside the row
                                            // while the link icon keeps its fixed 18dp size at the
                                            // end.
                                            Text(
                                                text = name,
                                                style = MaterialTheme.typography.bodyMedium,
                                                color = PakBluePrimary,
                                                modifier = Modifier.weight(1f)
                                            )
                                            // The icon appears under the same condition that
                                            // enables the click, so it marks exactly the rows that
                                            // open a link.
                                            if (!url.isNullOrBlank()) {
                                                Icon(
                                                    imageVector = Icons.Outlined.OpenInNew,
                                                    contentDescription = "Open link",
                                                    modifier = Modifier.size(18.dp),
                                                    tint = PakBluePrimary
                                                )
                                            }
                                        }
                                    }
                                }
                            }
                        }

                        Spacer(modifier = Modifier.height(28.dp))
                    }
                }
            }
        }
    }
}

/**
 * Draws a single body block by matching block.t, lowercased with Locale.ROOT so that "P" and "p"
 * or "Callout" and "callout" pick the same branch regardless of device locale. Text blocks render
 * nothing when their text is null or blank, list blocks read their items as JSON elements, and any
 * unmatched value falls through to the else branch, which shows the text as a plain paragraph.
 */
@Composable
private fun RenderArticleBlock(block: ArticleBlock) {
    when (block.t.lowercase(Locale.ROOT)) {
        "p" -> {
            val paragraph = block.text
            if (!paragraph.isNullOrBlank()) {
                Text(
                    text = paragraph,
                    style = MaterialTheme.typography.bodyLarge,
                    color = PakTextPrimary
                )
            }
        }

        "h2" -> {
            val heading = block.text
            if (!heading.isNullOrBlank()) {
                // The extra 6dp above a section heading is added only when the heading is actually
                // drawn, so blank headings leave no stray space.
                Spacer(modifier = Modifier.height(6.dp))
                Text(
                    text = heading,
                    style = MaterialTheme.typography.headlineSmall,
                    color = PakNavy
                )
            }
        }

        "h3" -> {
            val subHeading = block.text
            if (!subHeading.isNullOrBlank()) {
                Text(
                    text = subHeading,
                    style = MaterialTheme.typography.titleMedium,
                    color = PakNavy
                )
            }
        }

        "ul" -> {
            Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                // A JsonPrimitive shows its content without JSON quoting, so a string item "wind"
                // appears as wind; any other element, such as an object or array, is shown as its
                // JSON text.
                block.items.forEach { item ->
                    val value = (item as? JsonPrimitive)?.content ?: item.toString()
                    Row(verticalAlignment = Alignment.Top, modifier = Modifier.padding(start = 6.dp)) {
                        Text(
                            text = "•",
                            style = MaterialTheme.typography.bodyLarge,
                            color = PakBluePrimary
                        )
                        Spacer(modifier = Modifier.width(8.dp))
                        Text(
                            text = value,
                            style = MaterialTheme.typography.bodyLarge,
                            color = PakTextPrimary
                        )
                    }
                }
            }
        }

        "ol" -> {
            Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                // Numbers come from the item's position, starting at 1, so the first item is
                // labelled "1." and the fifth "5."; they are not read from the data.
                block.items.forEachIndexed { index, item ->
                    val value = (item as? JsonPrimitive)?.content ?: item.toString()
                    Row(verticalAlignment = Alignment.Top, modifier = Modifier.padding(start = 6.dp)) {
                        Text(
                            text = "${index + 1}.",
                            style = MaterialTheme.typography.bodyLarge,
                            color = PakBluePrimary,
                            fontWeight = FontWeight.SemiBold
                        )
                        Spacer(modifier = Modifier.width(8.dp))
                        Text(
                            text = value,
                            style = MaterialTheme.typography.bodyLarge,
                            color = PakTextPrimary
                        )
                    }
                }
            }
        }

        "callout" -> {
            // A null tone stays null and lands in the else branch, as does any unrecognised value,
            // giving the blue info style.
            val tone = block.tone?.lowercase(Locale.ROOT)
            // The palette holds, in order, the surface colour, the border colour, the icon and the
            // icon tint. Warning and danger borders use their accent colour at 30 percent alpha,
            // while the default uses the shared divider colour.
            val palette = when (tone) {
                "warn", "warning" -> Quad(
                    first = PakAmberSoft,
                    second = PakAmberWarning.copy(alpha = 0.3f),
                    third = Icons.Outlined.WarningAmber,
                    fourth = PakAmberWarning
                )

                "danger", "error" -> Quad(
                    first = PakErrorSoft,
                    second = PakErrorRed.copy(alpha = 0.3f),
                    third = Icons.Outlined.WarningAmber,
                    fourth = PakErrorRed
                )

                else -> Quad(
                    first = PakBlueSoftSurface,
                    second = PakDivider,
                    third = Icons.Outlined.Info,
                    fourth = PakBluePrimary
                )
            }
            Surface(
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(14.dp),
                color = palette.first,
                border = BorderStroke(1.dp, palette.second)
            ) {
                Row(
                    modifier = Modifier.padding(14.dp),
                    verticalAlignment = Alignment.Top
                ) {
                    // The icon is decorative, so it has no content description; the callout's
                    // title and text carry the meaning for screen readers.
                    Icon(
                        imageVector = palette.third,
                        contentDescription = null,
                        modifier = Modifier.size(20.dp),
                        tint = palette.fourth
                    )
                    Spacer(modifier = Modifier.width(10.dp))
                    Column {
                        val title = block.title
                        // The 4dp gap below the title is only added when a title is drawn, so a
                        // callout with text alone starts flush at the top.
                        if (!title.isNullOrBlank()) {
                            Text(
                                text = title,
                                style = MaterialTheme.typography.titleSmall,
                                color = PakNavy
                            )
                            Spacer(modifier = Modifier.height(4.dp))
                        }
                        val text = block.text
                        if (!text.isNullOrBlank()) {
                            Text(
                                text = text,
                                style = MaterialTheme.typography.bodyMedium,
                                color = PakTextPrimary
                            )
                        }
                    }
                }
            }
        }

        "stats" -> {
            // Items that are not JSON objects, or whose "value" is missing or not a primitive, are
            // dropped; a missing or non-primitive "label" becomes an empty string. For example an
            // item with value "40%" and no label yields a card with just the number.
            val stats = block.items.mapNotNull { item ->
                val obj = item as? JsonObject ?: return@mapNotNull null
                val value = (obj["value"] as? JsonPrimitive)?.content ?: return@mapNotNull null
                val label = (obj["label"] as? JsonPrimitive)?.content.orEmpty()
                StatItem(value = value, label = label)
            }
            if (stats.isNotEmpty()) {
                // Two cards per row; a lone card in the last row keeps half width.
                Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                    // chunked(2) splits the list into pairs, so five stats become rows of 2, 2 and
                    // 1.
                    stats.chunked(2).forEach { row ->
                        Row(
                            modifier = Modifier.fillMaxWidth(),
                            horizontalArrangement = Arrangement.spacedBy(10.dp),
                            verticalAlignment = Alignment.Top
                        ) {
                            // Each card takes weight 1 of the row, so two cards split the width
                            // left after the 10dp gap evenly.
                            row.forEach { stat ->
                                Surface(
                                    modifier = Modifier.weight(1f),
                                    shape = RoundedCornerShape(14.dp),
                                    color = PakBlueSoftSurface,
                                    border = BorderStroke(1.dp, PakDivider)
                                ) {
                                    Column(modifier = Modifier.padding(14.dp)) {
                                        Text(
                                            text = stat.value,
                                            style = MaterialTheme.typography.headlineSmall,
                                            color = PakBluePrimary,
                                            fontWeight = FontWeight.Bold
                                        )
                                        // A blank label is skipped together with its 2dp spacer,
                                        // leaving only the value in the card.
                                        if (stat.label.isNotBlank()) {
                                            Spacer(modifier = Modifier.height(2.dp))
                                            Text(
                                                text = stat.label,
                                                style = MaterialTheme.typography.bodySmall,
                                                color = PakNavy
                                            )
                                        }
                                    }
                                }
                            }
                            if (row.size == 1) {
                                // This empty weighted spacer takes the second half of the row,
                                // which is what keeps a lone card from stretching to full width.
                                Spacer(modifier = Modifier.weight(1f))
                            }
                        }
                    }
                }
            }
        }

        else -> {
            // Unrecognised block kinds still show their text, if any, styled as a paragraph so
            // content is not lost silently.
            val fallback = block.text
            if (!fallback.isNullOrBlank()) {
                Text(
                    text = fallback,
                    style = MaterialTheme.typography.bodyLarge,
                    color = PakTextPrimary
                )
            }
        }
    }
}

/** Four values of a callout palette, read back as first to fourth. */
private data class Quad<out A, out B, out C, out D>(val first: A, val second: B, val third: C, val fourth: D)
