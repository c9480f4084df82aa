/*
 * Renders the detail page for one EV chosen by slug, starting the load through the view model and
 * redrawing from its detailState flow as loading, error, offline or content states arrive. Content
 * is a single scrolling column: hero image, name and price, then optional variants, verdict, good
 * points, things to watch, specifications and sources, each skipped when its data is empty.
 * Loosely typed JSON fields become display text through the helpers below: buildEvSpecRows uses
 * jsonPrimitiveText for numeric-or-string fields and appends the free-form specs object via
 * flattenSpecRows and formatSpecKey. extractSourcePair turns each source into a label and optional
 * link; a plain string is its own label and is a link only if it starts with "http", and any other
 * JSON shape shows its raw JSON text with no link.
 */
package com.example.ui.evs

import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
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
import androidx.compose.material.icons.outlined.CheckCircleOutline
import androidx.compose.material.icons.outlined.OpenInNew
import androidx.compose.material.icons.outlined.WarningAmber
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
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
import com.example.data.model.EvDetail
import com.example.ui.components.ErrorStateCard
import com.example.ui.components.OfflineBanner
import com.example.ui.components.SkeletonCardList
import com.example.ui.components.formatEvPrice
import com.example.ui.theme.*
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.longOrNull

/**
 * EV detail screen: hero card with image, brand/type, name, tagline and pricing,
 * followed by variants, verdict, good points, things to watch, specifications
 * and sources (tapping a source with a link opens it).
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun EvDetailScreen(
    slug: String,
    viewModel: EvsViewModel,
    onBack: () -> Unit
) {
    // Collecting with the lifecycle pauses collection while the screen is below STARTED; each read
    // of state below recomposes the screen when the flow emits.
    val state by viewModel.detailState.collectAsStateWithLifecycle()
    // The context is read here in composable scope because the source click lambda runs outside
    // composition, where LocalContext cannot be read.
    val context = LocalContext.current
    // Keyed on slug, so the load runs on first entry and again only when the slug changes, not on
    // every recomposition.
    LaunchedEffect(slug) { viewModel.loadEvDetail(slug) }

    // The title shows the EV name once detail exists and falls back to generic text while loading
    // or after a failed first load.
    Scaffold(
        containerColor = PakOffWhite,
        topBar = {
            TopAppBar(
                title = {
                    Text(
                        state.detail?.name ?: "EV details",
                        color = PakNavy,
                        maxLines = 1,
                        style = MaterialTheme.typography.titleMedium
                    )
                },
                navigationIcon = {
                    IconButton(onClick = onBack, modifier = Modifier.minimumInteractiveComponentSize()) {
                        ComposableSingletonsEvDetailScreen.backIcon()
                    }
                },
                colors = TopAppBarDefaults.topAppBarColors(containerColor = PakOffWhite)
            )
        }
    ) { innerPadding ->
        Column(modifier = Modifier.fillMaxSize().padding(innerPadding)) {
            // The banner sits above the when-branches, so it shows alongside skeletons, the error
            // card or the content.
            OfflineBanner(state.isOffline)
            // Branch order is significant: loading wins even when an older detail is held, so a
            // reload swaps content for skeletons, and the error card appears only when no detail
            // exists, so an error with cached detail still shows the detail.
            when {
                state.isLoading -> SkeletonCardList(3)
                // The retry callback repeats the same loadEvDetail(slug) call that the launched
                // effect makes.
                state.errorMessage != null && state.detail == null ->
                    ErrorStateCard(state.errorMessage!!, { viewModel.loadEvDetail(slug) })
                state.detail != null -> {
                    // A non-null assertion is needed because state is a delegated property, so the
                    // null check in the branch condition cannot smart-cast it.
                    val ev = state.detail!!
                    Column(
                        modifier = Modifier
                            .fillMaxSize()
                            .verticalScroll(rememberScrollState())
                            .padding(16.dp)
                    ) {
                        // Hero
                        Surface(
                            modifier = Modifier
                                .fillMaxWidth(),
                            shape = RoundedCornerShape(16.dp),
                            border = BorderStroke(1.dp, PakDivider)
                        ) {
                            // Null, empty and whitespace-only image values all skip the network
                            // request and go straight to the placeholder.
                            if (!ev.image.isNullOrBlank()) {
                                // The subcompose variant allows composable loading and error
                                // slots; both draw the 210-high placeholder.
                                SubcomposeAsyncImage(
                                    model = ev.image,
                                    contentDescription = ev.name,
                                    contentScale = ContentScale.Crop,
                                    loading = ComposableSingletonsEvDetailScreen.heroImageLoading,
                                    error = ComposableSingletonsEvDetailScreen.heroImageError,
                                    modifier = Modifier
                                        .fillMaxWidth()
                                        .height(210.dp)
                                )
                            } else {
                                // The placeholder is given 210, the same number as the image
                                // height, so the hero card keeps one size with or without an
                                // image.
                                EvImagePlaceholder(210)
                            }
                        }

                        Spacer(Modifier.height(14.dp))

                        // listOfNotNull drops a missing brand or type, so one value gives no
                        // separator, both give "Brand • Type", and neither gives an empty string
                        // that skips the label.
                        val microFacts = listOfNotNull(ev.brand, ev.type).joinToString(" • ")
                        if (microFacts.isNotBlank()) {
                            Text(microFacts.uppercase(), style = MaterialTheme.typography.labelMedium, color = PakBlueAccent, fontWeight = FontWeight.SemiBold)
                        }
                        Text(ev.name, style = MaterialTheme.typography.headlineMedium, color = PakNavy)
                        if (!ev.tagline.isNullOrBlank()) {
                            Spacer(Modifier.height(4.dp))
                            Text(ev.tagline, style = MaterialTheme.typography.bodyMedium, color = PakTextMuted)
                        }

                        Spacer(Modifier.height(10.dp))
                        // The first price half comes from ev.priceNumber() rather than from
                        // priceFromPkr directly; null is passed as the text label.
                        val baseText = formatEvPrice(ev.priceNumber(), null)
                        // A range is shown only when both ends exist and the upper is strictly
                        // greater, e.g. from 8000000 and to 9500000 gives "base – upper"; equal
                        // ends, or an upper below the lower, show the base text alone.
                        val range = if (ev.priceFromPkr != null && ev.priceToPkr != null && ev.priceToPkr > ev.priceFromPkr) {
                            "$baseText – ${formatEvPrice(ev.priceToPkr, null)}"
                        } else baseText
                        Text(range, style = MaterialTheme.typography.titleLarge, color = PakBluePrimary, fontWeight = FontWeight.Bold)
                        if (!ev.priceNote.isNullOrBlank()) {
                            Spacer(Modifier.height(2.dp))
                            Text(ev.priceNote, style = MaterialTheme.typography.bodySmall, color = PakTextMuted)
                        }

                        // Variants & Pricing
                        if (ev.variants.isNotEmpty()) {
                            Spacer(Modifier.height(16.dp))
                            Text("Variants & Pricing", style = MaterialTheme.typography.titleMedium, color = PakNavy)
                            Spacer(Modifier.height(8.dp))
                            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                                // Each variant becomes one card with name and optional note on the
                                // left and its price on the right.
                                ev.variants.forEach { v ->
                                    val n = (v.price as? JsonPrimitive)?.longOrNull ?: (v.price as? JsonPrimitive)?.doubleOrNull?.toLong()
                                    // Only string primitives give a label, e.g. "On request"
                                    // yields n = null and that label, while a quoted "12000"
                                    // yields both n = 12000 and the label; formatEvPrice receives
                                    // both values.
                                    val label = (v.price as? JsonPrimitive)?.takeIf { it.isString }?.content
                                    Surface(
                                        modifier = Modifier.fillMaxWidth(),
                                        shape = RoundedCornerShape(14.dp),
                                        color = PakBlueSoftSurface,
                                        border = BorderStroke(1.dp, PakDivider)
                                    ) {
                                        Row(
                                            modifier = Modifier.padding(14.dp),
                                            verticalAlignment = Alignment.CenterVertically,
                                            horizontalArrangement = Arrangement.SpaceBetween
                                        ) {
                                            // The weighted column takes the leftover width, so the
                                            // price text on the right keeps its natural width and
                                            // the name wraps instead.
                                            Column(modifier = Modifier.weight(1f)) {
                                                Text(v.name, style = MaterialTheme.typography.titleSmall, color = PakNavy)
                                                if (!v.note.isNullOrBlank()) {
                                                    Text(v.note, style = MaterialTheme.typography.bodySmall, color = PakTextMuted)
                                                }
                                            }
                                            Spacer(Modifier.width(8.dp))
                                            Text(
                                                formatEvPrice(n, label),
                                                color = PakBluePrimary,
                                                fontWeight = FontWeight.Bold,
                                                style = MaterialTheme.typography.titleSmall
                                            )
                                        }
                                    }
                                }
                            }
                        }

                        // PakEV Verdict
                        if (!ev.review.isNullOrBlank()) {
                            // The verdict section appears only when review has non-blank text.
                            Spacer(Modifier.height(18.dp))
                            Text("PakEV Verdict", style = MaterialTheme.typography.titleMedium, color = PakNavy)
                            Spacer(Modifier.height(6.dp))
                            Surface(
                                modifier = Modifier.fillMaxWidth(),
                                shape = RoundedCornerShape(18.dp),
                                color = PakWhite
                            ) {
                                Text(
                                    ev.review,
                                    modifier = Modifier.padding(14.dp),
                                    style = MaterialTheme.typography.bodyMedium,
                                    color = PakTextPrimary
                                )
                            }
                        }

                        // Good / Things to watch
                        if (ev.good.isNotEmpty()) {
                            // Good points render only when the list is non-empty; each plain
                            // string gets a leading check icon.
                            Spacer(Modifier.height(16.dp))
                            Text("Good points", style = MaterialTheme.typography.titleMedium, color = PakNavy)
                            Spacer(Modifier.height(6.dp))
                            Surface(
                                modifier = Modifier.fillMaxWidth(),
                                shape = RoundedCornerShape(16.dp),
                                color = PakBlueSoftSurface
                            ) {
                                Column(modifier = Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                                    ev.good.forEach { line ->
                                        Row(verticalAlignment = Alignment.Top) {
                                            // The icon has no content description because it is
                                            // decorative and the text beside it carries the
                                            // meaning.
                                            Icon(Icons.Outlined.CheckCircleOutline, contentDescription = null, tint = PakBluePrimary, modifier = Modifier.size(18.dp))
                                            Spacer(Modifier.width(8.dp))
                                            Text(line, style = MaterialTheme.typography.bodyMedium, color = PakTextPrimary)
                                        }
                                    }
                                }
                            }
                        }

                        // Watch items use the same layout as good points but with amber surface,
                        // border and icon.
                        if (ev.watch.isNotEmpty()) {
                            Spacer(Modifier.height(16.dp))
                            Text("Things to watch", style = MaterialTheme.typography.titleMedium, color = PakNavy)
                            Spacer(Modifier.height(6.dp))
                            // The border reuses the warning colour at 25% alpha so it stays
                            // fainter than the icon tint.
                            Surface(
                                modifier = Modifier.fillMaxWidth(),
                                shape = RoundedCornerShape(16.dp),
                                color = PakAmberSoft,
                                border = BorderStroke(1.dp, PakAmberWarning.copy(alpha = 0.25f))
                            ) {
                                Column(modifier = Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                                    ev.watch.forEach { line ->
                                        Row(verticalAlignment = Alignment.Top) {
                                            Icon(Icons.Outlined.WarningAmber, contentDescription = null, tint = PakAmberWarning, modifier = Modifier.size(18.dp))
                                            Spacer(Modifier.width(8.dp))
                                            Text(line, style = MaterialTheme.typography.bodyMedium, color = PakTextPrimary)
                                        }
                                    }
                                }
                            }
                        }

                        // Specifications
                        val specRows = buildEvSpecRows(ev)
                        // The specifications block is omitted when neither known fields nor the
                        // specs object produced any row.
                        if (specRows.isNotEmpty()) {
                            Spacer(Modifier.height(18.dp))
                            Text("Specifications", style = MaterialTheme.typography.titleMedium, color = PakNavy)
                            Spacer(Modifier.height(8.dp))
                            Surface(
                                modifier = Modifier.fillMaxWidth(),
                                shape = RoundedCornerShape(18.dp),
                                color = PakWhite
                            ) {
                                Column {
                                    // Each pair is destructured into label k and value v; the
                                    // index is kept only for placing dividers.
                                    specRows.forEachIndexed { idx, (k, v) ->
                                        Row(
                                            modifier = Modifier
                                                .fillMaxWidth()
                                                .padding(horizontal = 14.dp, vertical = 11.dp),
                                            verticalAlignment = Alignment.Top,
                                            horizontalArrangement = Arrangement.SpaceBetween
                                        ) {
                                            // The label takes the weighted width, so long labels
                                            // wrap while values on the right keep their full
                                            // width.
                                            Text(k, style = MaterialTheme.typography.bodyMedium, color = PakTextMuted, modifier = Modifier.weight(1f))
                                            Spacer(Modifier.width(12.dp))
                                            Text(v, style = MaterialTheme.typography.bodyMedium, color = PakNavy, fontWeight = FontWeight.SemiBold)
                                        }
                                        // Dividers go only between rows, never after the last, so
                                        // a single row has no divider.
                                        if (idx < specRows.lastIndex) {
                                            HorizontalDivider(color = PakDivider)
                                        }
                                    }
                                }
                            }
                        }

                        // Sources
                        if (ev.sources.isNotEmpty()) {
                            Spacer(Modifier.height(18.dp))
                            Text("Sources", style = MaterialTheme.typography.titleMedium, color = PakNavy)
                            Spacer(Modifier.height(8.dp))
                            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                                // Each source element may be a string, an object or another JSON
                                // shape; extractSourcePair reduces it to a display label and an
                                // optional URL.
                                ev.sources.forEach { element ->
                                    val (label, url) = extractSourcePair(element)
                                    Surface(
                                        modifier = Modifier
                                            .fillMaxWidth()
                                            .clip(RoundedCornerShape(12.dp))
                                            .clickable(enabled = !url.isNullOrBlank()) {
                                                // The click is enabled only for a non-blank URL, so
                                                // url is non-null here; runCatching absorbs any
                                                // exception from starting the activity, such as no
                                                // app handling the URI, so a bad link does nothing
                                                // instead of crashing.
                                                url?.let {
                                                    runCatching {
                                                        context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(it)))
                                                    }
                                                }
                                            },
                                        shape = RoundedCornerShape(12.dp),
                                        color = PakWhite
                                    ) {
                                        Row(
                                            modifier = Modifier.padding(12.dp),
                                            verticalAlignment = Alignment.CenterVertically,
                                            horizontalArrangement = Arrangement.SpaceBetween
                                        ) {
                                            Text(label, style = MaterialTheme.typography.bodyMedium, color = PakBluePrimary, modifier = Modifier.weight(1f))
                                            // The open-link icon appears under the same condition
                                            // that enables the click, so only tappable sources
                                            // show it.
                                            if (!url.isNullOrBlank()) {
                                                Icon(Icons.Outlined.OpenInNew, contentDescription = "Open link", tint = PakBluePrimary, modifier = Modifier.size(18.dp))
                                            }
                                        }
                                    }
                                }
                            }
                        }
                        // Bottom spacing keeps the last section clear of the screen edge when
                        // scrolled to the end.
                        Spacer(Modifier.height(28.dp))
                    }
                }
            }
        }
    }
}

/** Returns trimmed text for a JSON element that is a primitive with a real value. */
private fun jsonPrimitiveText(el: JsonElement?): String? {
    // Objects, arrays and a null argument all give null; only primitives can yield text.
    if (el !is JsonPrimitive) return null
    val text = el.content.trim()
    // JsonNull's content is the string "null", so this comparison drops explicit JSON nulls, and a
    // string literally equal to "null" too; e.g. " 420 " becomes "420", "  " becomes null.
    return if (text.isEmpty() || text == "null") null else text
}

/**
 * Builds the specification rows for an [EvDetail] from its known fields, then
 * appends flattened entries from `ev.specs` whose labels are not already present.
 */
private fun buildEvSpecRows(ev: EvDetail): List<Pair<String, String>> {
    // Rows are appended in a fixed order, which is the order shown on screen; fields with no
    // usable value add nothing.
    val rows = mutableListOf<Pair<String, String>>()

    // rangeKm is preferred; range is used only when rangeKm is null, so a rangeKm that exists but
    // gives no text still hides the range row.
    val range = ev.rangeKm ?: ev.range
    if (jsonPrimitiveText(range) != null) {
        val claimedRange = jsonPrimitiveText(range)!!
        val cycle = ev.rangeCycle?.takeIf { it.isNotBlank() }
        // With claimed range "420" and cycle "WLTP" the row reads "420 km (WLTP)"; a blank or
        // missing cycle gives "420 km".
        val rangeLabel = if (cycle != null) "$claimedRange km ($cycle)" else "$claimedRange km"
        rows += "Claimed range" to rangeLabel
    }
    // toInt drops any fraction, so 312.8 is shown as "312 km".
    ev.realWorldKm?.let { rows += "Real-world range" to "${it.toInt()} km" }
    ev.rangeText?.takeIf { it.isNotBlank() }?.let { rows += "Range details" to it }
    // Each JSON field is run through jsonPrimitiveText twice, once to test and once to format;
    // both calls return the same trimmed text.
    if (jsonPrimitiveText(ev.batteryKwh) != null) {
        rows += "Battery" to "${jsonPrimitiveText(ev.batteryKwh)} kWh"
    }
    // The power row appears if either unit has text; e.g. 150 kW and 201 hp give "150 kW (201
    // hp)", kW alone gives "150 kW".
    if (jsonPrimitiveText(ev.powerKw) != null || jsonPrimitiveText(ev.powerHp) != null) {
        val kw = jsonPrimitiveText(ev.powerKw)
        val hp = jsonPrimitiveText(ev.powerHp)
        // The else branch only makes the when-expression exhaustive; the outer check means at
        // least one unit is always non-null here.
        val powerLabel = when {
            kw != null && hp != null -> "$kw kW ($hp hp)"
            kw != null -> "$kw kW"
            hp != null -> "$hp hp"
            else -> ""
        }
        rows += "Power" to powerLabel
    }
    if (jsonPrimitiveText(ev.torqueNm) != null) {
        rows += "Torque" to "${jsonPrimitiveText(ev.torqueNm)} Nm"
    }
    ev.drive?.takeIf { it.isNotBlank() }?.let { rows += "Drivetrain" to it }
    ev.motor?.takeIf { it.isNotBlank() }?.let { rows += "Motor" to it }
    if (jsonPrimitiveText(ev.zeroTo100) != null) {
        // Seconds are appended with no space, e.g. 7.5 becomes "7.5s".
        rows += "0–100 km/h" to "${jsonPrimitiveText(ev.zeroTo100)}s"
    }
    if (jsonPrimitiveText(ev.topKmh) != null) {
        rows += "Top speed" to "${jsonPrimitiveText(ev.topKmh)} km/h"
    }
    if (jsonPrimitiveText(ev.dcKw) != null) {
        rows += "DC fast charge" to "${jsonPrimitiveText(ev.dcKw)} kW"
    }
    if (jsonPrimitiveText(ev.acKw) != null) {
        rows += "AC charging" to "${jsonPrimitiveText(ev.acKw)} kW"
    }
    ev.plug?.takeIf { it.isNotBlank() }?.let { rows += "Charging plug" to it }
    ev.chargeTime?.takeIf { it.isNotBlank() }?.let { rows += "Charge time" to it }
    ev.dcNote?.takeIf { it.isNotBlank() }?.let { rows += "Charging note" to it }
    // Seats is shown with any non-null value through toString, with no blank check like the string
    // fields.
    ev.seats?.let { rows += "Seats" to it.toString() }
    ev.warranty?.takeIf { it.isNotBlank() }?.let { rows += "Warranty" to it }
    ev.seller?.takeIf { it.isNotBlank() }?.let { rows += "Official seller" to it }

    // Append flattened spec entries whose labels are not already shown.
    ev.specs?.let { specs ->
        val flattened = flattenSpecRows(specs)
        // The label set is built once, before any specs entries are added, and lowercased so a
        // specs key "seats", formatted as "Seats", is skipped because the fixed "Seats" row
        // already exists.
        val lowercaseExisting = rows.map { it.first.lowercase() }.toSet()
        flattened.forEach { (k, v) ->
            val label = formatSpecKey(k)
            // The comparison uses the formatted label, so nested keys are checked as their full
            // path, e.g. "Battery • chemistry".
            if (label.lowercase() !in lowercaseExisting) {
                rows += label to v
            }
        }
    }
    // The list may be empty, which hides the whole specifications section.
    return rows
}

/**
 * Walks a spec JsonObject and produces a flat `key → value` list; nested keys
 * are joined to their parent path with ` • `.
 */
fun flattenSpecRows(obj: JsonObject, prefix: String = ""): List<Pair<String, String>> {
    // Recursion passes the growing path down and merges each nested object's rows into this flat
    // list, in the object's own key order.
    val out = mutableListOf<Pair<String, String>>()
    for ((key, value) in obj) {
        // Nested paths chain, e.g. {"battery":{"cell":{"chemistry":"LFP"}}} gives "battery • cell
        // • chemistry" to "LFP".
        val path = if (prefix.isBlank()) key else "$prefix • $key"
        when (value) {
            is JsonObject -> out += flattenSpecRows(value, path)
            is JsonArray -> {
                // Only primitive array items are kept, joined with ", ", e.g. ["CCS2","Type 2"]
                // gives "CCS2, Type 2"; nested objects or arrays inside are dropped, and an empty
                // result adds no row.
                val joined = value.mapNotNull { (it as? JsonPrimitive)?.content }.joinToString(", ")
                if (joined.isNotBlank()) out += path to joined
            }
            is JsonPrimitive -> {
                val text = value.content
                // Blank strings and JSON null, whose content is "null", add no row; numbers and
                // booleans keep their literal text.
                if (text.isNotBlank() && text != "null") out += path to text
            }
        }
    }
    return out
}

/** Convert raw keys (e.g. `bodyStyle`) into UI-friendly labels (`Body Style`). */
private fun formatSpecKey(raw: String): String {
    // Underscores become spaces first, so "max_speed" becomes "max speed".
    val withSpaces = raw.replace("_", " ")
    // A space is inserted only at a lowercase-to-uppercase boundary, so "bodyStyle" becomes "body
    // Style" and "topKMH" becomes "top KMH".
    val spaced = withSpaces.replace(Regex("([a-z])([A-Z])"), "$1 $2")
    // Only the very first character is capitalised, so "max speed" becomes "Max speed" and
    // "battery • chemistry" becomes "Battery • chemistry".
    return spaced.replaceFirstChar { ch -> ch.uppercase() }
}

/** Extract `(label, url)` from a JsonElement that may be a string or a
 * structured object with `label`/`title`/`name`, `date` and `url` fields. */
fun extractSourcePair(el: JsonElement): Pair<String, String?> = when (el) {
    is JsonPrimitive -> el.content to (el.content.takeIf { it.startsWith("http") })
    is JsonObject -> {
        // The label falls back from label to title to name to the url text, and to "Source" when
        // none of these is a primitive other than JSON null.
        val label = (el["label"] as? JsonPrimitive)?.contentOrNull
            ?: (el["title"] as? JsonPrimitive)?.contentOrNull
            ?: (el["name"] as? JsonPrimitive)?.contentOrNull
            ?: (el["url"] as? JsonPrimitive)?.contentOrNull
            ?: "Source"
        // A missing, blank or JSON-null date is left out of the label.
        val date = (el["date"] as? JsonPrimitive)?.content?.takeIf { it.isNotBlank() && it != "null" }
        // With title "Launch report" and a date d, the text reads "Launch report (d)"; without a
        // date it is just the label.
        val text = if (date != null) "$label ($date)" else label
        // Unlike the plain-string case, an object's url is not required to start with "http";
        // whatever text it holds is returned.
        val url = (el["url"] as? JsonPrimitive)?.contentOrNull
        text to url
    }
    else -> el.toString() to null
}
