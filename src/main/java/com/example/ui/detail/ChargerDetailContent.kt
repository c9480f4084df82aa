/*
 * Renders the full detail view of one charger as a single vertically scrolling Compose column
 * built from a ChargerDetail and two watch flags. Data only flows in: every label, chip and card
 * is read from the detail, with shared helpers doing the distance, price, speed-label, pin-colour,
 * status and payment-badge work. User actions leave only through the three callbacks, so the
 * caller owns navigation, booking and the watch request along with its loading state. Which
 * sections appear depends on the data: host chargers can show the watch button, description and
 * host card, other chargers show a pay-at-station banner, and a blank or empty field drops its
 * section along with its spacing.
 */
package com.example.ui.detail

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.AccessTime
import androidx.compose.material.icons.outlined.Bolt
import androidx.compose.material.icons.outlined.EvStation
import androidx.compose.material.icons.outlined.NotificationsActive
import androidx.compose.material.icons.outlined.NotificationsOff
import androidx.compose.material.icons.outlined.Person
import androidx.compose.material.icons.outlined.Star
import androidx.compose.material.icons.outlined.WbSunny
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Button
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.minimumInteractiveComponentSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableDoubleState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.example.data.model.ChargerDetail
import com.example.ui.components.PaymentBadgeSection
import com.example.ui.components.StatusPill
import com.example.ui.components.formatChargerPrice
import com.example.ui.components.formatDistanceKm
import com.example.ui.components.formatPkrNumber
import com.example.ui.components.speedLabel
import com.example.ui.components.speedPinColor
import com.example.ui.detail.ComposableSingletonsChargerDetailScreen.bookButtonContent
import com.example.ui.detail.ComposableSingletonsChargerDetailScreen.directionsButtonContent
import com.example.ui.detail.ComposableSingletonsChargerDetailScreen.emptyReviewsMessage
import com.example.ui.theme.PakBlueAccent
import com.example.ui.theme.PakBluePrimary
import com.example.ui.theme.PakBlueSoftSurface
import com.example.ui.theme.PakDivider
import com.example.ui.theme.PakErrorRed
import com.example.ui.theme.PakNavy
import com.example.ui.theme.PakTextMuted
import com.example.ui.theme.PakTextPrimary
import com.example.ui.theme.PakWhite
import java.util.Locale


// Body of the charger detail screen: the scrollable column with the header
// card (name, status, price, hours), the action buttons, connectors,
// amenities, host details and reviews.
@OptIn(ExperimentalLayoutApi::class)
@Composable
internal fun ChargerDetailContent(
    detail: ChargerDetail,
    chargerWatching: Boolean,
    chargerWatchLoading: Boolean,
    onDirections: () -> Unit,
    onBookCharger: () -> Unit,
    onToggleChargerWatch: () -> Unit,
) {
    // rememberScrollState keeps the scroll offset across recompositions, so a watch-flag change
    // does not jump the list back to the top.
    val scroll = rememberScrollState()
    // This is computed once per composition and reused in the subtitle. A null result means no
    // distance is known, and the subtitle then shows the city alone.
    val distanceLabel = formatDistanceKm(detail.distanceKm)
    // verticalScroll comes before padding, so the 16dp/8dp insets belong to the scrolled content
    // and move with it rather than staying as a fixed frame.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(scroll)
            .padding(horizontal = 16.dp, vertical = 8.dp),
    ) {
        // The header card groups identity, status chips, price and hours. Everything below it is
        // laid out as siblings in the outer scrolling column.
        Surface(
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(18.dp),
            color = PakWhite,
            shadowElevation = 1.dp,
        ) {
            Column(modifier = Modifier.padding(16.dp)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // The 48dp tile takes its background from speedPinColor for the charger's
                    // speed, so the header matches the colour that speed class uses elsewhere.
                    Box(
                        modifier = Modifier
                            .size(48.dp)
                            .clip(RoundedCornerShape(14.dp))
                            .background(speedPinColor(detail.speed)),
                        contentAlignment = Alignment.Center,
                    ) {
                        Icon(
                            Icons.Outlined.Bolt,
                            contentDescription = null,
                            modifier = Modifier.size(28.dp),
                            tint = PakWhite,
                        )
                    }
                    Spacer(modifier = Modifier.width(12.dp))
                    // weight(1f) gives the name and city column all the width left after the fixed
                    // 48dp tile and the 12dp gap, so a long name wraps instead of pushing the tile
                    // off-screen.
                    Column(modifier = Modifier.weight(1f)) {
                        Text(
                            detail.name,
                            style = MaterialTheme.typography.headlineSmall,
                            color = PakNavy,
                        )
                        // The city is always appended. The distance suffix is added only when
                        // distanceLabel is non-null, so a label L yields "<city> • L away", and a
                        // null label leaves just the city.
                        Text(
                            buildString {
                                append(detail.city)
                                if (distanceLabel != null) append(" • $distanceLabel away")
                            },
                            style = MaterialTheme.typography.bodyMedium,
                            color = PakTextMuted,
                        )
                    }
                }
                // A blank address skips both the spacer and the text, so no empty 10dp gap is left
                // under the title row.
                if (detail.address.isNotBlank()) {
                    Spacer(modifier = Modifier.height(10.dp))
                    Text(
                        detail.address,
                        style = MaterialTheme.typography.bodyMedium,
                        color = PakTextPrimary,
                    )
                }
                Spacer(modifier = Modifier.height(12.dp))
                // FlowRow wraps the status, speed and rating chips onto extra lines on narrow
                // screens. It needs the ExperimentalLayoutApi opt-in declared on the function.
                FlowRow(
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    StatusPill(detail.status)
                    // A 999dp corner radius is far larger than half the chip's height, so the
                    // corners are clamped into a full pill shape whatever the text size.
                    Surface(
                        shape = RoundedCornerShape(999.dp),
                        color = PakBlueSoftSurface,
                    ) {
                        Text(
                            speedLabel(detail.speed, detail.powerKw),
                            modifier = Modifier.padding(horizontal = 10.dp, vertical = 5.dp),
                            style = MaterialTheme.typography.labelMedium,
                            color = PakBluePrimary,
                        )
                    }
                    // Copying rating into a local lets the null check below smart-cast it to a
                    // non-null value for String.format.
                    val rating = detail.rating
                    // Both conditions must hold: a rating with a reviewCount of zero, or a count
                    // with a null rating, hides the chip entirely.
                    if (rating != null && detail.reviewCount > 0) {
                        Surface(
                            shape = RoundedCornerShape(999.dp),
                            color = PakBlueSoftSurface,
                        ) {
                            Row(
                                modifier = Modifier.padding(horizontal = 10.dp, vertical = 5.dp),
                                verticalAlignment = Alignment.CenterVertically,
                            ) {
                                Icon(
                                    imageVector = Icons.Outlined.Star,
                                    contentDescription = null,
                                    modifier = Modifier.size(15.dp),
                                    tint = PakBluePrimary,
                                )
                                Spacer(modifier = Modifier.width(4.dp))
                                // Locale.US pins the decimal separator to a dot regardless of
                                // device locale. For example, a rating of 4.46 with 12 reviews
                                // renders as "4.5 (12)".
                                Text(
                                    text = "${String.format(Locale.US, "%.1f", rating)} (${detail.reviewCount})",
                                    style = MaterialTheme.typography.labelMedium,
                                    color = PakNavy,
                                )
                            }
                        }
                    }
                }

                Spacer(modifier = Modifier.height(14.dp))
                HorizontalDivider(color = PakDivider)
                Spacer(modifier = Modifier.height(14.dp))
                // SpaceBetween pins the standard rate to the left edge and, when present, the
                // solar chip to the right edge of the card.
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.Top,
                ) {
                    Column {
                        Text(
                            "Charging rate",
                            style = MaterialTheme.typography.labelMedium,
                            color = PakTextMuted,
                        )
                        Text(
                            formatChargerPrice(detail.price),
                            style = MaterialTheme.typography.titleMedium,
                            color = PakNavy,
                        )
                    }
                    // The local copy allows the smart cast that formatChargerPrice needs. A null
                    // solarPrice omits the solar chip and leaves the standard rate alone on the
                    // row.
                    val solarPrice = detail.solarPrice
                    if (solarPrice != null) {
                        Surface(
                            shape = RoundedCornerShape(12.dp),
                            color = PakBlueSoftSurface,
                        ) {
                            Row(
                                modifier = Modifier.padding(horizontal = 10.dp, vertical = 8.dp),
                                verticalAlignment = Alignment.CenterVertically,
                            ) {
                                Icon(
                                    Icons.Outlined.WbSunny,
                                    contentDescription = "Solar rate",
                                    modifier = Modifier.size(18.dp),
                                    tint = PakBlueAccent,
                                )
                                Spacer(modifier = Modifier.width(6.dp))
                                Column {
                                    Text(
                                        "Solar rate",
                                        style = MaterialTheme.typography.labelSmall,
                                        color = PakTextMuted,
                                    )
                                    Text(
                                        formatChargerPrice(solarPrice),
                                        style = MaterialTheme.typography.labelLarge,
                                        color = PakBluePrimary,
                                    )
                                }
                            }
                        }
                    }
                }
                // Free-text hours win; otherwise fall back to "open 24h" or a from–to range.
                val hoursLabel = detail.hours?.text?.takeIf { it.isNotBlank() }
                    ?: when {
                        // open24h is compared with == true because the whole chain is nullable. A
                        // null hours object, or a null flag, falls through to the next branch
                        // rather than failing.
                        detail.hours?.open24h == true -> "Open 24 hours"
                        // Both ends must be non-blank. When hours is null, both safe calls yield
                        // null, isNullOrBlank is true, and the range is skipped. For from "09:00"
                        // and to "21:00", the label reads "09:00 – 21:00".
                        !detail.hours?.from.isNullOrBlank() && !detail.hours?.to.isNullOrBlank() ->
                            "${detail.hours?.from} – ${detail.hours?.to}"
                        else -> null
                    }
                // A null label, meaning no text, no 24-hour flag and no complete range, omits the
                // hours row and its spacer.
                if (hoursLabel != null) {
                    Spacer(modifier = Modifier.height(12.dp))
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Icon(
                            Icons.Outlined.AccessTime,
                            contentDescription = null,
                            modifier = Modifier.size(18.dp),
                            tint = PakTextMuted,
                        )
                        Spacer(modifier = Modifier.width(8.dp))
                        Text(
                            hoursLabel,
                            style = MaterialTheme.typography.bodyMedium,
                            color = PakTextPrimary,
                        )
                    }
                }
            }
        }

        Spacer(modifier = Modifier.height(14.dp))
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            // Both buttons carry weight(1f). When the charger is bookable they split the row
            // evenly around the 10dp gap; otherwise the directions button fills the whole width.
            OutlinedButton(
                onClick = onDirections,
                modifier = Modifier
                    .weight(1f)
                    .height(50.dp)
                    .testTag("directions_button"),
                shape = RoundedCornerShape(14.dp),
                border = BorderStroke(1.dp, PakBluePrimary),
            ) { directionsButtonContent() }

            // The book button exists only when bookable is true, so onBookCharger can never fire
            // for a non-bookable charger.
            if (detail.bookable) {
                Button(
                    onClick = onBookCharger,
                    modifier = Modifier
                        .weight(1f)
                        .height(50.dp)
                        .testTag("book_charger_button"),
                    shape = RoundedCornerShape(14.dp),
                    colors = ButtonDefaults.buttonColors(containerColor = PakBluePrimary),
                ) { bookButtonContent() }
            }
        }

        // The status match ignores case, so "busy", "Busy" and "BUSY" all qualify. The watch
        // button appears only for host chargers in that state.
        if (detail.isHostCharger && detail.status.equals("busy", true)) {
            Spacer(modifier = Modifier.height(10.dp))
            // The button is disabled while chargerWatchLoading is true, so taps are ignored until
            // the caller clears the flag; onToggleChargerWatch itself decides whether to start or
            // stop watching.
            OutlinedButton(
                onClick = onToggleChargerWatch,
                modifier = Modifier
                    .fillMaxWidth()
                    .height(48.dp)
                    .testTag("notify_when_free_button"),
                enabled = !chargerWatchLoading,
                shape = RoundedCornerShape(14.dp),
                border = BorderStroke(1.dp, if (chargerWatching) PakNavy else PakBluePrimary),
            ) {
                // While loading, a small spinner replaces the icon and text entirely, so the
                // button's label never shows a stale state mid-request.
                if (chargerWatchLoading) {
                    CircularProgressIndicator(
                        modifier = Modifier.size(18.dp),
                        strokeWidth = 2.dp,
                    )
                } else {
                    // Icon, label, tint and border colour all key off chargerWatching. Watching
                    // shows the "off" bell in navy, offering to stop, while not watching shows the
                    // active bell in primary blue, offering to start.
                    Icon(
                        imageVector = if (chargerWatching) {
                            Icons.Outlined.NotificationsOff
                        } else {
                            Icons.Outlined.NotificationsActive
                        },
                        contentDescription = null,
                        tint = if (chargerWatching) PakNavy else PakBluePrimary,
                    )
                    Spacer(modifier = Modifier.width(8.dp))
                    Text(
                        text = if (chargerWatching) {
                            "Watching — tap to stop alerts"
                        } else {
                            "Notify me when free"
                        },
                        color = if (chargerWatching) PakNavy else PakBluePrimary,
                        fontWeight = FontWeight.SemiBold,
                    )
                }
            }
        }

        // Only non-host chargers get this banner, which tells the driver to pay at the station
        // instead of through the app.
        if (!detail.isHostCharger) {
            Spacer(modifier = Modifier.height(12.dp))
            Surface(
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(14.dp),
                color = PakBlueSoftSurface,
                border = BorderStroke(1.dp, PakDivider),
            ) {
                Row(modifier = Modifier.padding(14.dp), verticalAlignment = Alignment.CenterVertically) {
                    Icon(Icons.Outlined.EvStation, contentDescription = null, tint = PakBluePrimary)
                    Spacer(modifier = Modifier.width(10.dp))
                    Column {
                        Text(
                            "Drive up, charge and pay at the station",
                            style = MaterialTheme.typography.titleSmall,
                            color = PakNavy,
                        )
                        // A blank or null operator fails takeIf and becomes null, which
                        // listOfNotNull drops. The result is an empty string, and the line below
                        // is skipped. An operator of X yields "Operator: X", and with a single
                        // entry the separator never appears.
                        val operatorLine = listOfNotNull(
                            detail.operator?.takeIf { it.isNotBlank() }?.let { "Operator: $it" },
                        ).joinToString(" • ")
                        if (operatorLine.isNotBlank()) {
                            Text(
                                text = operatorLine,
                                style = MaterialTheme.typography.bodySmall,
                                color = PakTextMuted,
                            )
                        }
                    }
                }
            }
        }

        // Connector chips are drawn in list order, one per entry, so a repeated string produces a
        // repeated chip.
        if (detail.connectors.isNotEmpty()) {
            Spacer(modifier = Modifier.height(16.dp))
            Text("Connectors", style = MaterialTheme.typography.titleMedium, color = PakNavy)
            Spacer(modifier = Modifier.height(8.dp))
            FlowRow(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                detail.connectors.forEach { connector ->
                    Surface(
                        shape = RoundedCornerShape(10.dp),
                        color = PakBlueSoftSurface,
                        border = BorderStroke(1.dp, PakDivider),
                    ) {
                        Text(
                            connector,
                            modifier = Modifier.padding(horizontal = 12.dp, vertical = 8.dp),
                            style = MaterialTheme.typography.labelLarge,
                            color = PakNavy,
                        )
                    }
                }
            }
        }

        // The description is shown only for host chargers and only when it is non-blank. The
        // isNullOrBlank check is what lets detail.description be passed to Text as non-null.
        if (!detail.description.isNullOrBlank() && detail.isHostCharger) {
            Spacer(modifier = Modifier.height(16.dp))
            Text("About this charger", style = MaterialTheme.typography.titleMedium, color = PakNavy)
            Spacer(modifier = Modifier.height(6.dp))
            Text(
                detail.description,
                style = MaterialTheme.typography.bodyMedium,
                color = PakTextPrimary,
            )
        }

        // Amenities use white chips rather than the tinted connector chips, and the whole section,
        // header included, disappears when the list is empty.
        if (detail.amenities.isNotEmpty()) {
            Spacer(modifier = Modifier.height(16.dp))
            Text("Amenities", style = MaterialTheme.typography.titleMedium, color = PakNavy)
            Spacer(modifier = Modifier.height(8.dp))
            FlowRow(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                detail.amenities.forEach { amenity ->
                    Surface(
                        shape = RoundedCornerShape(10.dp),
                        color = PakWhite,
                        border = BorderStroke(1.dp, PakDivider),
                    ) {
                        Text(
                            amenity,
                            modifier = Modifier.padding(horizontal = 12.dp, vertical = 7.dp),
                            style = MaterialTheme.typography.labelMedium,
                            color = PakTextPrimary,
                        )
                    }
                }
            }
        }

        // The host card, like the description, is limited to host chargers with a non-blank
        // hostName.
        if (!detail.hostName.isNullOrBlank() && detail.isHostCharger) {
            // trim runs first so leading spaces do not yield an empty first name. For example, "
            // Sam Lee " becomes "Sam", and a single-word name is kept whole because
            // substringBefore returns the full string when no space is found.
            val firstName = detail.hostName.trim().substringBefore(" ")
            Spacer(modifier = Modifier.height(16.dp))
            Surface(
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(18.dp),
                color = PakWhite,
            ) {
                Row(
                    modifier = Modifier.padding(14.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Box(
                        modifier = Modifier
                            .size(42.dp)
                            .clip(CircleShape)
                            .background(PakBlueSoftSurface),
                        contentAlignment = Alignment.Center,
                    ) {
                        Icon(
                            Icons.Outlined.Person,
                            contentDescription = null,
                            tint = PakBluePrimary,
                        )
                    }
                    Spacer(modifier = Modifier.width(12.dp))
                    Column {
                        Text(
                            "Hosted by $firstName",
                            style = MaterialTheme.typography.titleSmall,
                            color = PakNavy,
                        )
                        // A null hostSinceYear drops the second line, leaving only the "Hosted by"
                        // text.
                        detail.hostSinceYear?.let { year ->
                            Text(
                                "On PakEV since $year",
                                style = MaterialTheme.typography.bodySmall,
                                color = PakTextMuted,
                            )
                        }
                    }
                }
            }
        }

        // The payment badges are delegated to PaymentBadgeSection, and the section is skipped
        // along with its spacer when there are no options.
        if (detail.paymentOptions.isNotEmpty()) {
            Spacer(modifier = Modifier.height(16.dp))
            PaymentBadgeSection(detail.paymentOptions)
        }

        Spacer(modifier = Modifier.height(20.dp))
        // The heading is always shown. Its count is the size of the reviews list itself, not the
        // reviewCount used by the rating chip above.
        Text(
            "Driver reviews (${detail.reviews.size})",
            style = MaterialTheme.typography.titleMedium,
            color = PakNavy,
        )
        Spacer(modifier = Modifier.height(8.dp))
        // An empty list shows a single placeholder card in place of review cards, so the heading
        // never stands alone.
        if (detail.reviews.isEmpty()) {
            Surface(
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(14.dp),
                color = PakBlueSoftSurface,
            ) {emptyReviewsMessage()}
        } else {
            Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                detail.reviews.forEach { review ->
                    Surface(
                        modifier = Modifier.fillMaxWidth(),
                        shape = RoundedCornerShape(14.dp),
                        color = PakWhite,
                    ) {
                        Column(modifier = Modifier.padding(14.dp)) {
                            Row(
                                modifier = Modifier.fillMaxWidth(),
                                horizontalArrangement = Arrangement.SpaceBetween,
                                verticalAlignment = Alignment.CenterVertically,
                            ) {
                                // A null or blank author falls back to the generic label "Driver".
                                Text(
                                    review.author?.takeIf { it.isNotBlank() } ?: "Driver",
                                    style = MaterialTheme.typography.titleSmall,
                                    color = PakNavy,
                                )
                                Row(verticalAlignment = Alignment.CenterVertically) {
                                    // Only filled stars are drawn, and their number is clamped to
                                    // 1..5. A rating of 0 shows one star, and a rating of 7 shows
                                    // five.
                                    repeat(review.rating.coerceIn(1, 5)) {
                                        Icon(
                                            Icons.Outlined.Star,
                                            contentDescription = null,
                                            modifier = Modifier.size(15.dp),
                                            tint = PakBluePrimary,
                                        )
                                    }
                                }
                            }
                            // Blank or null dates are skipped. Longer strings are cut to their
                            // first 10 characters, while strings of 10 characters or fewer show
                            // unchanged.
                            if (!review.date.isNullOrBlank()) {
                                Text(
                                    review.date.take(10),
                                    style = MaterialTheme.typography.bodySmall,
                                    color = PakTextMuted,
                                )
                            }
                            if (!review.comment.isNullOrBlank()) {
                                Spacer(modifier = Modifier.height(6.dp))
                                Text(
                                    review.comment,
                                    style = MaterialTheme.typography.bodyMedium,
                                    color = PakTextPrimary,
                                )
                            }
                            // A hostReply whose text is null or blank renders nothing, not even
                            // the "Host reply" heading or its spacer.
                            review.hostReply?.let { reply ->
                                if (!reply.text.isNullOrBlank()) {
                                    Spacer(modifier = Modifier.height(10.dp))
                                    Surface(
                                        modifier = Modifier.fillMaxWidth(),
                                        shape = RoundedCornerShape(10.dp),
                                        color = PakBlueSoftSurface,
                                    ) {
                                        Column(modifier = Modifier.padding(10.dp)) {
                                            Text(
                                                "Host reply",
                                                style = MaterialTheme.typography.labelMedium,
                                                fontWeight = FontWeight.SemiBold,
                                                color = PakNavy,
                                            )
                                            Spacer(modifier = Modifier.height(2.dp))
                                            Text(
                                                reply.text,
                                                style = MaterialTheme.typography.bodySmall,
                                                color = PakTextPrimary,
                                            )
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        // The trailing 28dp spacer sits inside the scrolled column, so the last review card does
        // not end flush against the bottom edge when scrolled fully down.
        Spacer(modifier = Modifier.height(28.dp))
    }
}

/*
 * Renders the scrollable body of a booking sheet from state holders that the caller owns and
 * passes in. The date, time and payment chips and the duration buttons write straight into those
 * holders. The confirm button reads them back and hands them to onConfirm. Nothing is validated
 * here: per-field messages come back through fieldErrors under the keys "date", "time" and
 * "hours", and a general message through errorMessage. Booked ranges, the checking flag and the
 * cost estimate are computed by the caller and only displayed.
 */

// Content of the booking bottom sheet: booked times, date, start time, duration,
// payment method, estimated cost, error texts and the confirm button.
@OptIn(ExperimentalLayoutApi::class)
@Composable
internal fun ColumnScope.BookingBottomSheetContent(
    detail: ChargerDetail,
    fieldErrors: Map<String, List<String>>,
    errorMessage: String?,
    isLoading: Boolean,
    onConfirm: (date: String, time: String, hours: Double, paymentMethod: String) -> Unit,
    isChecking: Boolean,
    bookedRanges: List<String>,
    dateOptions: List<Pair<String, String>>,
    dateState: MutableState<String>,
    timeSlots: List<String>,
    timeState: MutableState<String>,
    durationState: MutableDoubleState,
    paymentOptions: List<Pair<String, String>>,
    paymentState: MutableState<String>,
    estimatedCost: Double?
) {
    // Reading .value during composition subscribes this composable to these states, so a chip tap
    // that writes a state recomposes the sheet and moves the highlight. These locals are used only
    // for the selected comparisons; the confirm button re-reads the states when it is clicked.
    val selectedDate = dateState.value
    val selectedTime = timeState.value
    val selectedPayment = paymentState.value

    // Padding comes after verticalScroll in the chain, so it sits inside the scrolled content and
    // moves with it, instead of staying as a fixed inset around the viewport.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 20.dp, vertical = 8.dp)
    ) {
        Text(
            text = "Book ${detail.name}",
            style = MaterialTheme.typography.headlineSmall,
            color = PakNavy
        )
        Text(
            text = "All times are Pakistan Standard Time (PKT)",
            style = MaterialTheme.typography.bodySmall,
            color = PakTextMuted
        )
        Spacer(modifier = Modifier.height(14.dp))

        // Booked-slot callout: times that are already taken.
        Surface(
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(12.dp),
            color = PakBlueSoftSurface
        ) {
            Column(modifier = Modifier.padding(12.dp)) {
                Text(
                    text = "Already booked times",
                    style = MaterialTheme.typography.labelLarge,
                    color = PakNavy
                )
                Spacer(modifier = Modifier.height(4.dp))
                // The checking flag wins over the list, so the "wide open" message never shows
                // while a lookup is still running and bookedRanges may still be empty.
                if (isChecking) {
                    Text(
                        text = "Checking availability…",
                        style = MaterialTheme.typography.bodySmall,
                        color = PakTextMuted
                    )
                } else if (bookedRanges.isEmpty()) {
                    Text(
                        text = "No upcoming bookings — wide open.",
                        style = MaterialTheme.typography.bodySmall,
                        color = PakTextMuted
                    )
                } else {
                    // At most six ranges are listed, in the order given. For example, ten ranges
                    // show only the first six, and nothing indicates the other four.
                    bookedRanges.take(6).forEach { range ->
                        Text(
                            text = "• $range",
                            style = MaterialTheme.typography.bodySmall,
                            color = PakTextPrimary
                        )
                    }
                }
            }
        }

        Spacer(modifier = Modifier.height(16.dp))

        Text("Date", style = MaterialTheme.typography.titleSmall, color = PakNavy)
        Spacer(modifier = Modifier.height(6.dp))
        // Each chip row scrolls sideways with its own remembered scroll state, so a long list of
        // dates stays on one line instead of wrapping.
        Row(
            modifier = Modifier.horizontalScroll(rememberScrollState()),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top
        ) {
            // Each pair is destructured as (value, label). The value is what gets stored in
            // dateState and compared for the highlight, and the label is only shown. If dateState
            // holds a value that matches no option, no chip appears selected.
            dateOptions.forEach { (value, label) ->
                FilterChip(
                    selected = selectedDate == value,
                    onClick = { dateState.value = value },
                    label = { Text(text = label) },
                    shape = CircleShape,
                    colors = FilterChipDefaults.filterChipColors(
                        containerColor = PakWhite,
                        selectedContainerColor = PakBluePrimary,
                        selectedLabelColor = PakWhite
                    )
                )
            }
        }
        // Only the first message under "date" is shown. A missing key and an empty list both show
        // nothing, because firstOrNull yields null in either case.
        fieldErrors["date"]?.firstOrNull()?.let {
            Text(text = it, color = PakErrorRed, style = MaterialTheme.typography.bodySmall)
        }

        Spacer(modifier = Modifier.height(14.dp))
        Text("Start time", style = MaterialTheme.typography.titleSmall, color = PakNavy)
        Spacer(modifier = Modifier.height(6.dp))
        Row(
            modifier = Modifier.horizontalScroll(rememberScrollState()),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top
        ) {
            // Here the slot string is both the stored value and the visible label, so selection
            // depends on an exact string match with timeState.
            timeSlots.forEach { slot ->
                FilterChip(
                    selected = selectedTime == slot,
                    onClick = { timeState.value = slot },
                    label = { Text(text = slot) },
                    shape = CircleShape,
                    colors = FilterChipDefaults.filterChipColors(
                        containerColor = PakWhite,
                        selectedContainerColor = PakBluePrimary,
                        selectedLabelColor = PakWhite
                    )
                )
            }
        }
        // Shows only the first "time" message, with the same null handling as the date error.
        fieldErrors["time"]?.firstOrNull()?.let {
            Text(text = it, color = PakErrorRed, style = MaterialTheme.typography.bodySmall)
        }

        Spacer(modifier = Modifier.height(14.dp))
        Text("Duration", style = MaterialTheme.typography.titleSmall, color = PakNavy)
        Spacer(modifier = Modifier.height(6.dp))
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            // The step is only allowed while the duration is above 0.5, so from any half-hour
            // value the floor is 0.5. For example, 1.0 goes to 0.5, and a further tap leaves it at
            // 0.5.
            OutlinedButton(
                onClick = {
                    if (durationState.doubleValue > 0.5) {
                        durationState.doubleValue = durationState.doubleValue - 0.5
                    }
                },
                modifier = Modifier.minimumInteractiveComponentSize(),
                shape = RoundedCornerShape(10.dp)
            ) {
                Text("−")
            }
            // Formatted with one decimal in Locale.US, so the separator is always a period
            // whatever the device locale. For example, 2.5 shows "2.5 hrs" and 3.0 shows "3.0
            // hrs".
            Text(
                text = "${String.format(Locale.US, "%.1f", durationState.doubleValue)} hrs",
                style = MaterialTheme.typography.titleMedium,
                color = PakNavy
            )
            // Allowed only below 12.0, so 11.5 steps to 12.0 and then stops. Halves are exact in
            // binary floating point, so repeated 0.5 steps land exactly on 12.0 without drift.
            OutlinedButton(
                onClick = {
                    if (durationState.doubleValue < 12.0) {
                        durationState.doubleValue = durationState.doubleValue + 0.5
                    }
                },
                modifier = Modifier.minimumInteractiveComponentSize(),
                shape = RoundedCornerShape(10.dp)
            ) {
                Text("+")
            }
        }
        // The "hours" key carries duration errors and shows only the first message, like the other
        // field errors.
        fieldErrors["hours"]?.firstOrNull()?.let {
            Text(text = it, color = PakErrorRed, style = MaterialTheme.typography.bodySmall)
        }

        Spacer(modifier = Modifier.height(14.dp))
        Text(
            "How you'll pay the host",
            style = MaterialTheme.typography.titleSmall,
            color = PakNavy
        )
        Spacer(modifier = Modifier.height(6.dp))
        // One chip per payment method; a tap selects it.
        FlowRow(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            // Pairs are (method, label), with the method key stored in paymentState. This row is a
            // FlowRow, so unlike the scrolling date and time rows, extra chips wrap onto new
            // lines.
            paymentOptions.forEach { (method, label) ->
                FilterChip(
                    selected = selectedPayment == method,
                    onClick = { paymentState.value = method },
                    label = { Text(text = label) },
                    shape = CircleShape,
                    colors = FilterChipDefaults.filterChipColors(
                        containerColor = PakWhite,
                        selectedContainerColor = PakBluePrimary,
                        selectedLabelColor = PakWhite
                    )
                )
            }
        }

        Spacer(modifier = Modifier.height(14.dp))
        Surface(
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(12.dp),
            color = PakBlueSoftSurface
        ) {
            Column(modifier = Modifier.padding(12.dp)) {
                // The cost line appears only when an estimate exists. Its spacer sits inside the
                // branch, so a null estimate leaves no stray gap above the payment note.
                if (estimatedCost != null) {
                    Text(
                        text = "Estimated cost: ~${formatPkrNumber(estimatedCost)}",
                        style = MaterialTheme.typography.titleSmall,
                        color = PakNavy
                    )
                    Spacer(modifier = Modifier.height(2.dp))
                }
                Text(
                    text = "Pay the host when you charge.",
                    style = MaterialTheme.typography.bodySmall,
                    color = PakTextMuted
                )
            }
        }

        // Null and whitespace-only messages are both hidden. The spacer lives inside the branch,
        // so layout spacing stays unchanged when there is no error.
        if (!errorMessage.isNullOrBlank()) {
            Spacer(modifier = Modifier.height(10.dp))
            Text(
                text = errorMessage,
                color = PakErrorRed,
                style = MaterialTheme.typography.bodySmall
            )
        }

        Spacer(modifier = Modifier.height(16.dp))
        // The click handler reads the four states at click time and passes them to onConfirm as
        // they stand. The button is disabled while isLoading is true, which prevents a second
        // request during a pending one. The test tag lets UI tests find this button.
        Button(
            onClick = {
                onConfirm(
                    dateState.value,
                    timeState.value,
                    durationState.doubleValue,
                    paymentState.value
                )
            },
            modifier = Modifier
                .fillMaxWidth()
                .height(52.dp)
                .testTag("confirm_booking_button"),
            enabled = !isLoading,
            shape = RoundedCornerShape(14.dp),
            colors = ButtonDefaults.buttonColors(containerColor = PakBluePrimary)
        ) {
            // While loading, a 20dp spinner replaces the label. It is smaller than the fixed 52dp
            // button height, so the button keeps its size between the two states.
            if (isLoading) {
                CircularProgressIndicator(
                    modifier = Modifier.size(20.dp),
                    color = PakWhite,
                    strokeWidth = 2.dp
                )
            } else {
                Text("Request booking", fontWeight = FontWeight.SemiBold)
            }
        }
        // Trailing space so that, when scrolled to the end, the button does not sit flush against
        // the sheet's bottom edge.
        Spacer(modifier = Modifier.height(24.dp))
    }
}
