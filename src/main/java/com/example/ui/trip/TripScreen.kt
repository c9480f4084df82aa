/*
 * Renders the EV trip planner screen from the state of a TripViewModel. TripScreen reads that
 * state and sends every edit to the view model: start, destination, swap, car and starting
 * battery. It then calls plan and, once ui.plan is set, hands the result to PlanResult. PlanResult
 * shows totals, a warning when chargers run out, the list of stops, a RouteMap and a button that
 * opens the googleRouteUrl link. RouteMap keeps one osmdroid MapView and rebuilds all its overlays
 * each time update runs. The literal "My location" is compared in two places: it decides whether
 * the start-from-location link is offered and whether the field shows a location icon.
 */
package com.example.ui.trip

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Bolt
import androidx.compose.material.icons.rounded.Calculate
import androidx.compose.material.icons.rounded.DirectionsCar
import androidx.compose.material.icons.rounded.Flag
import androidx.compose.material.icons.rounded.MyLocation
import androidx.compose.material.icons.rounded.Navigation
import androidx.compose.material.icons.rounded.Newspaper
import androidx.compose.material.icons.rounded.SwapVert
import androidx.compose.material.icons.rounded.TripOrigin
import androidx.compose.material.icons.rounded.Warning
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.example.data.model.TripPlan
import com.example.ui.components.IosButton
import com.example.ui.components.IosInsetGroup
import com.example.ui.components.IosLargeTitle
import com.example.ui.components.IosRow
import com.example.ui.components.IosSectionHeader
import com.example.ui.components.formatPkrLong
import com.example.ui.map.createCapsulePinDrawable
import com.example.ui.theme.PakAmberSoft
import com.example.ui.theme.PakAmberWarning
import com.example.ui.theme.PakBlueAccent
import com.example.ui.theme.PakBluePrimary
import com.example.ui.theme.PakBrand
import com.example.ui.theme.PakDivider
import com.example.ui.theme.PakFill
import com.example.ui.theme.PakOffWhite
import com.example.ui.theme.PakStatusFreeDot
import com.example.ui.theme.PakTextMuted
import com.example.ui.theme.PakTextPrimary
import com.example.ui.theme.PakWhite
import org.osmdroid.tileprovider.tilesource.TileSourceFactory
import org.osmdroid.util.BoundingBox
import org.osmdroid.util.GeoPoint
import org.osmdroid.views.CustomZoomButtonsController
import org.osmdroid.views.MapView
import org.osmdroid.views.overlay.Marker
import org.osmdroid.views.overlay.Polyline
import kotlin.math.roundToInt

/** Trip planner: pick a route and car, then plan charging stops along the way. */
@Composable
fun TripScreen(
    viewModel: TripViewModel,
    userLat: Double?, userLng: Double?,
    onOpenCharger: (String) -> Unit,
    onOpenCalculator: () -> Unit,
    onOpenNews: () -> Unit = {}
) {
    // Collection pauses while the lifecycle is below started, and every read of ui below
    // recomposes when the state changes.
    val ui by viewModel.uiState.collectAsStateWithLifecycle()
    val context = LocalContext.current
    // Plain remember, not rememberSaveable, so an open car menu closes again if the activity is
    // recreated.
    var showCarMenu by remember { mutableStateOf(false) }

    // Restarts whenever the coordinates passed in change, but only applies them while the view
    // model has no userLat yet, so later location updates do not replace a start already set.
    LaunchedEffect(userLat, userLng) {
        if (userLat != null && userLng != null && ui.userLat == null)
            viewModel.useMyLocation(userLat, userLng)
    }

    Column(
        Modifier.fillMaxSize().background(PakOffWhite)
            .windowInsetsPadding(WindowInsets.statusBars)
            .verticalScroll(rememberScrollState())
            .padding(bottom = 32.dp)
            .testTag("trip_screen")
    ) {
        IosLargeTitle("Trip planner", subtitle = "Charging stops for your road trip")

        IosInsetGroup {
            // The field is fully controlled: its text is ui.from and each keystroke goes to
            // setFrom, so it only ever shows what the view model stores.
            PlaceField(Icons.Rounded.TripOrigin, PakBluePrimary, "From", ui.from,
                onChange = viewModel::setFrom, testTag = "trip_from")
            // The 52dp inset matches the text start inside PlaceField: 16dp padding plus 22dp icon
            // plus 14dp spacer.
            HorizontalDivider(modifier = Modifier.padding(start = 52.dp), thickness = 0.5.dp, color = PakDivider)
            Row(verticalAlignment = Alignment.CenterVertically) {
                // weight(1f) gives the To field all the width left after the 40dp swap button.
                Box(Modifier.weight(1f)) {
                    PlaceField(Icons.Rounded.Flag, Color(0xFFFF3B30), "To", ui.to,
                        onChange = viewModel::setTo, testTag = "trip_to")
                }
                // clip comes before clickable so the ripple is circular, and the inner 8dp padding
                // comes after it, so the touch target stays 40dp around a 24dp glyph.
                Icon(
                    Icons.Rounded.SwapVert, "Swap",
                    Modifier.padding(end = 8.dp).size(40.dp).clip(CircleShape)
                        .clickable(onClick = viewModel::swap)
                        .padding(8.dp),
                    tint = PakBluePrimary
                )
            }
        }
        // Offer the current location as the starting point when it isn't already used.
        if (userLat != null && ui.from != "My location") {
            Text(
                "Start from my location",
                Modifier.padding(start = 32.dp, top = 8.dp).clip(RoundedCornerShape(8.dp))
                    .clickable { viewModel.useMyLocation(userLat, userLng!!) }
                    .padding(4.dp),
                color = PakBluePrimary, fontSize = 15.sp
            )
        }
        // Quick place suggestions
        Row(
            Modifier.fillMaxWidth().padding(start = 16.dp, top = 10.dp, end = 16.dp)
                .horizontalScroll(rememberScrollState()),
            horizontalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            // Takes the first 8 places, drops any equal to the current start or destination, and
            // keeps at most 5. Places beyond the eighth never appear here even if filtering
            // removes several. A tap only sets the destination.
            ui.options.places.take(8).map { it.name }.filter { it != ui.from && it != ui.to }.take(5)
                .forEach { name ->
                    Box(
                        Modifier.height(32.dp).clip(CircleShape).background(PakWhite)
                            .clickable { viewModel.setTo(name) }.padding(horizontal = 12.dp),
                        contentAlignment = Alignment.Center
                    ) {
                        Text(name, color = PakTextPrimary, fontSize = 14.sp,
                            maxLines = 1, softWrap = false)
                    }
                }
        }

        IosSectionHeader("Your car")
        IosInsetGroup {
            // Null when carId is unset or matches no listed car, which shows the "Choose your EV"
            // placeholder with no subtitle.
            val car = ui.options.cars.firstOrNull { it.id == ui.carId }
            // The Box anchors the DropdownMenu to the car row so the menu opens over it.
            Box {
                IosRow(car?.name ?: "Choose your EV",
                    subtitle = car?.let { "${it.rangeKm} km range · ${it.batteryKwh.roundToInt()} kWh" },
                    icon = Icons.Rounded.DirectionsCar, iconTint = PakBrand,
                    onClick = { showCarMenu = true })
                // Picking a car sets it and closes the menu, while an outside tap closes it with
                // no change.
                DropdownMenu(expanded = showCarMenu, onDismissRequest = { showCarMenu = false }) {
                    ui.options.cars.forEach { c ->
                        DropdownMenuItem(text = { Text(c.name) },
                            onClick = { viewModel.setCar(c.id); showCarMenu = false })
                    }
                }
            }
            Column(Modifier.padding(horizontal = 16.dp, vertical = 12.dp)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text("Battery at start", Modifier.weight(1f), color = PakTextPrimary, fontSize = 17.sp)
                    Text("${ui.soc}%", color = PakBluePrimary, fontSize = 17.sp, fontWeight = FontWeight.SemiBold)
                }
                // The slider has no steps, so the float is rounded to whole percent: 57.6 becomes
                // 58. The lower bound keeps the starting battery at 10% or more.
                Slider(value = ui.soc.toFloat(), onValueChange = { viewModel.setSoc(it.roundToInt()) },
                    valueRange = 10f..100f,
                    colors = SliderDefaults.colors(thumbColor = PakWhite, activeTrackColor = PakBluePrimary, inactiveTrackColor = PakFill))
            }
        }

        Spacer(Modifier.height(16.dp))
        // While planning, the spinner replaces the button, so plan cannot be started again until
        // planning turns false.
        if (ui.planning) Box(Modifier.fillMaxWidth().height(50.dp), Alignment.Center) {
            CircularProgressIndicator(Modifier.size(28.dp), color = PakBluePrimary, strokeWidth = 2.5.dp)
        } else {
            IosButton("Plan my trip", viewModel::plan, Modifier.fillMaxWidth().padding(horizontal = 16.dp)
                .testTag("trip_plan_button"), icon = Icons.Rounded.Bolt)
        }
        // The error is shown whenever it is non-null, independent of whether a plan is also
        // present.
        ui.error?.let { err ->
            Text(err, color = Color(0xFFFF3B30), fontSize = 15.sp,
                modifier = Modifier.padding(horizontal = 24.dp, vertical = 8.dp))
        }

        // Result
        ui.plan?.let { plan ->
            PlanResult(plan, onStopClick = onOpenCharger, onStart = {
                runCatching {
                    // runCatching swallows any failure to start the activity, for example when no
                    // app handles the link, so the tap does nothing instead of crashing.
                    val url = googleRouteUrl(plan)
                    context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
                }
            })
        }

        // The tools section is always shown and sits below any plan result.
        IosSectionHeader("Tools")
        IosInsetGroup {
            IosRow("EV vs petrol calculator", subtitle = "See what you'd save each month",
                icon = Icons.Rounded.Calculate, iconTint = PakStatusFreeDot, onClick = onOpenCalculator)
            IosRow("EV news and guides", subtitle = "Tariffs, charging tips and road trips",
                icon = Icons.Rounded.Newspaper, iconTint = PakBlueAccent, onClick = onOpenNews,
                showDivider = false)
        }
    }
}

/**
 * One labelled single-line text input with a leading icon, used for both the From and To fields.
 */
@Composable
private fun PlaceField(
    icon: ImageVector, iconTint: Color,
    label: String, value: String, onChange: (String) -> Unit, testTag: String
) {
    // The 44dp label width is fixed so the From and To text fields start at the same x position.
    Row(Modifier.fillMaxWidth().heightIn(min = 52.dp).padding(horizontal = 16.dp), verticalAlignment = Alignment.CenterVertically) {
        Icon(icon, null, Modifier.size(22.dp), tint = iconTint)
        Spacer(Modifier.width(14.dp))
        Text(label, Modifier.width(44.dp), color = PakTextMuted, fontSize = 15.sp)
        BasicTextField(value = value, onValueChange = onChange, singleLine = true,
            textStyle = TextStyle(color = PakTextPrimary, fontSize = 17.sp),
            cursorBrush = SolidColor(PakBluePrimary),
            modifier = Modifier.weight(1f).testTag(testTag))
        // Appears only while the text equals "My location" exactly, so any edit removes it.
        if (value == "My location") Icon(Icons.Rounded.MyLocation, null, Modifier.size(18.dp), tint = PakBluePrimary)
    }
}

/**
 * Shows the outcome of a computed plan: route map, six summary figures, an optional gap warning,
 * the stop list and the navigation button.
 */
@Composable
private fun PlanResult(
    plan: TripPlan, onStopClick: (String) -> Unit, onStart: () -> Unit
) {
    // Uses the plan's own place labels, so the header reflects the route that was planned even if
    // the text fields have since been edited.
    IosSectionHeader("${plan.from.label} to ${plan.to.label}")
    IosInsetGroup {
        // Route map
        RouteMap(plan)
        Row(Modifier.fillMaxWidth().padding(16.dp), verticalAlignment = Alignment.Top) {
            Stat("${plan.totalKm} km", "Distance", Modifier.weight(1f))
            Stat(duration(plan.driveMinutes), "Driving", Modifier.weight(1f))
            // With no stops this shows "None" instead of a duration.
            Stat(if (plan.stops.isEmpty()) "None" else duration(plan.chargeMinutes), "Charging", Modifier.weight(1f))
        }
        HorizontalDivider(modifier = Modifier.padding(start = 16.dp), thickness = 0.5.dp, color = PakDivider)
        Row(Modifier.fillMaxWidth().padding(16.dp), verticalAlignment = Alignment.Top) {
            // The singular "Stop" is used only for exactly one stop, so zero reads "0 Stops".
            Stat("${plan.stops.size}", if (plan.stops.size == 1) "Stop" else "Stops", Modifier.weight(1f))
            // A cost of zero or less shows a dash instead of a formatted amount.
            Stat(plan.chargingCost.takeIf { it > 0 }?.let { formatPkrLong(it) } ?: "—", "Charging cost", Modifier.weight(1f))
            Stat("${plan.arrivePct}%", "Battery on arrival", Modifier.weight(1f))
        }
    }
    // Shown only when the plan reports a gap, giving the km where the battery runs low and the km
    // of the next charger.
    plan.gap?.let { gap ->
        Row(
            Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 12.dp)
                .clip(RoundedCornerShape(14.dp)).background(PakAmberSoft).padding(14.dp),
            verticalAlignment = Alignment.Top
        ) {
            Icon(Icons.Rounded.Warning, null, tint = PakAmberWarning)
            Spacer(Modifier.width(10.dp))
            Text(
                "Not enough chargers on this route yet. Your battery runs low around km ${gap.fromKm}, " +
                    "and the next charger is at km ${gap.toKm}. Leave with a fuller battery or top up on the way.",
                color = PakTextPrimary, fontSize = 15.sp
            )
        }
    }
    if (plan.stops.isNotEmpty()) {
        IosSectionHeader("Charging stops")
        IosInsetGroup {
            // Every row except the last draws a divider, compared against lastIndex.
            plan.stops.forEachIndexed { i, stop ->
                IosRow(stop.charger.name,
                    subtitle = "km ${stop.atKm} · ${stop.arrivePct}% → ${stop.leavePct}% · " +
                        "${duration(stop.minutes)}${stop.cost?.let { " · ${formatPkrLong(it)}" } ?: ""}",
                    icon = Icons.Rounded.Bolt, iconTint = PakBrand,
                    onClick = { onStopClick(stop.charger.id) },
                    showDivider = i < plan.stops.lastIndex)
            }
        }
    }
    Spacer(Modifier.height(14.dp))
    // Always shown, even with no stops, in which case the link carries no waypoints.
    IosButton("Start in Google Maps", onStart, Modifier.fillMaxWidth().padding(horizontal = 16.dp),
        icon = Icons.Rounded.Navigation)
}

@Composable
private fun Stat(value: String, label: String, modifier: Modifier) {
    // Three Stats share a row at equal weight, so values are cut to one line with an ellipsis.
    Column(modifier) {
        Text(value, color = PakTextPrimary, fontSize = 20.sp,
            fontWeight = FontWeight.Bold, maxLines = 1,
            overflow = TextOverflow.Ellipsis)
        Text(label, color = PakTextMuted, fontSize = 13.sp, maxLines = 1)
    }
}

/** osmdroid map of the planned route line, its charging stops and the start and end points. */
@Composable
private fun RouteMap(plan: TripPlan) {
    // Captured here because the update lambda needs a Context to build the marker drawables.
    val context = LocalContext.current
    // factory builds the MapView once, while update runs on first composition and again whenever
    // plan changes. That is why update clears all overlays before adding the new ones.
    AndroidView(
        factory = {
            MapView(it).apply {
                // Standard OpenStreetMap tiles, with pinch zoom enabled, the built-in zoom buttons
                // hidden, and tiles scaled up on high-density screens.
                setTileSource(TileSourceFactory.MAPNIK)
                setMultiTouchControls(true)
                zoomController.setVisibility(CustomZoomButtonsController.Visibility.NEVER)
                setTilesScaledToDpi(true)
            }
        },
        modifier = Modifier.fillMaxWidth().height(220.dp),
        update = { map ->
            map.overlays.clear()
            val points = plan.line.mapNotNull { if (it.size >= 2) GeoPoint(it[0], it[1]) else null }
            if (points.isNotEmpty()) {
                // Each plan.line entry needs at least two numbers, read as latitude then
                // longitude; shorter entries are dropped, and the line is drawn only if any point
                // remains.
                map.overlays.add(Polyline(map).apply {
                    setPoints(points)
                    outlinePaint.color = PakBluePrimary.toArgb()
                    outlinePaint.strokeWidth = 10f
                    // Round caps soften the ends of the thick 10px route line.
                    outlinePaint.strokeCap = Paint.Cap.ROUND
                })
            }
            plan.stops.forEach { stop ->
                map.overlays.add(Marker(map).apply {
                    // The pin is anchored at its bottom centre so its tip sits on the charger. Its
                    // label is the power rounded, so 59.6 shows "60 kW", and no label is shown
                    // when power is zero or less.
                    position = GeoPoint(stop.charger.lat, stop.charger.lng)
                    setAnchor(Marker.ANCHOR_CENTER, Marker.ANCHOR_BOTTOM)
                    icon = createCapsulePinDrawable(
                        context,
                        PakBrand.toArgb(),
                        stop.charger.powerKw.takeIf { it > 0 }?.let { "${it.roundToInt()} kW" },
                        null,
                        false,
                    )
                    // With no info window, tapping a marker opens no bubble.
                    infoWindow = null
                })
            }
            listOf(
                GeoPoint(plan.from.lat, plan.from.lng) to PakBlueAccent,
                GeoPoint(plan.to.lat, plan.to.lng) to Color(0xFFFF3B30),
            ).forEach { (point, color) ->
                map.overlays.add(Marker(map).apply {
                    // Start and end dots are blue and red respectively, drawn after the stops so
                    // they sit on top.
                    position = point
                    // A dot has no tip, so it is centred on the coordinate.
                    setAnchor(Marker.ANCHOR_CENTER, Marker.ANCHOR_CENTER)
                    icon = dot(context, color.toArgb())
                    infoWindow = null
                })
            }
            if (points.size >= 2) {
                // Posted so the zoom runs after the view has been laid out, since fitting a box
                // needs the view's size. It only runs with two or more points, uses a 48px border,
                // does not animate, and ignores any failure.
                map.post {
                    runCatching {
                        map.zoomToBoundingBox(BoundingBox.fromGeoPoints(points), false, 48)
                    }
                }
            }
            map.invalidate()
        }
    )
}

/**
 * Builds an 18dp round marker bitmap: a white disc with a coloured disc inset by 3dp, which leaves
 * a white ring.
 */
private fun dot(context: Context, color: Int): BitmapDrawable {
    // Density converts dp to pixels, so at density 3 the bitmap is 54px square.
    val size = (18 * context.resources.displayMetrics.density).toInt()
    val bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
    val canvas = Canvas(bitmap)
    val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    paint.color = PakWhite.toArgb()
    // At density 3 the white circle has radius 27px and the coloured circle drawn over it has
    // 18px, leaving a 9px white ring.
    canvas.drawCircle(size / 2f, size / 2f, size / 2f, paint)
    paint.color = color
    canvas.drawCircle(size / 2f, size / 2f, size / 2f - 3 * context.resources.displayMetrics.density, paint)
    return BitmapDrawable(context.resources, bitmap)
}

/**
 * Formats minutes as hours plus leftover minutes. 135 gives "2 h 15 min", 120 gives "2 h", 45
 * gives "45 min", and 0 gives "0 min".
 */
private fun duration(mins: Int): String = when {
    mins / 60 > 0 -> "${mins / 60} h" + if (mins % 60 > 0) " ${mins % 60} min" else ""
    else -> "${mins % 60} min"
}

/** Google Maps directions link from the start through each charging stop to the destination. */
fun googleRouteUrl(plan: TripPlan): String {
    // Stops are joined in plan order with "|" and URI-encoded together as one parameter. Origin
    // and destination are plain lat,lng pairs, and the waypoints parameter is left out entirely
    // when there are no stops.
    val waypoints = plan.stops.joinToString("|") { "${it.charger.lat},${it.charger.lng}" }
    return "https://www.google.com/maps/dir/?api=1" +
        "&origin=${plan.from.lat},${plan.from.lng}" +
        "&destination=${plan.to.lat},${plan.to.lng}" +
        "&travelmode=driving" +
        (if (waypoints.isNotEmpty()) "&waypoints=${Uri.encode(waypoints)}" else "")
}
