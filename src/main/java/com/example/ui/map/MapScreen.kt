/*
 * The Map tab: an osmdroid map with one capsule pin per charger in MapUiState, and over it the
 * search field, the filter chips, the offline, loading and error states, and buttons for refresh,
 * Trip, About and adding a charger. Tapping a pin selects its charger (tapping it again clears the
 * selection), and the selected charger shows as a card that opens it or saves it. With a location
 * permission, fixes from LocationManager go to the view model and to onUserLocation, and the
 * camera flies to the user each time the view model asks for it.
 */
package com.example.ui.map

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.graphics.Typeface
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.location.LocationListener
import android.location.LocationManager
import android.os.Looper
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Info
import androidx.compose.material.icons.rounded.Add
import androidx.compose.material.icons.rounded.Refresh
import androidx.compose.material.icons.rounded.Route
import androidx.compose.material3.ExtendedFloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.SmallFloatingActionButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.example.ui.components.ChargerCard
import com.example.ui.components.ErrorStateCard
import com.example.ui.components.IosChipRow
import com.example.ui.components.IosSearchField
import com.example.ui.components.OfflineBanner
import com.example.ui.components.speedPinColor
import com.example.ui.theme.PakBluePrimary
import com.example.ui.theme.PakErrorRed
import com.example.ui.theme.PakNavy
import com.example.ui.theme.PakOffWhite
import com.example.ui.theme.PakStatusFreeDot
import com.example.ui.theme.PakWhite
import kotlin.math.ceil
import kotlin.math.roundToInt
import org.osmdroid.tileprovider.tilesource.TileSourceFactory
import org.osmdroid.util.BoundingBox
import org.osmdroid.util.GeoPoint
import org.osmdroid.views.CustomZoomButtonsController
import org.osmdroid.views.MapView
import org.osmdroid.views.overlay.Marker

/**
 * Both permissions are asked for in one request. The screen then treats a grant of either one as
 * permission.
 */
private val LOCATION_PERMISSIONS = arrayOf(
    Manifest.permission.ACCESS_FINE_LOCATION,
    Manifest.permission.ACCESS_COARSE_LOCATION,
)

/**
 * The MapView is created once and kept across recompositions, and the host lifecycle's resume and
 * pause are forwarded to it. Location updates are registered again whenever the permission state
 * changes. Effects keyed on the state's fly flag and on the charger list move the camera. The pins
 * are rebuilt from the current state on every update of the AndroidView.
 */
@Composable
fun MapScreen(
    viewModel: MapViewModel,
    onChargerClick: (String) -> Unit,
    onAboutClick: () -> Unit,
    onUserLocation: (Double, Double) -> Unit,
    onAddChargerClick: () -> Unit,
    onTripClick: () -> Unit,
) {
    val state by viewModel.uiState.collectAsStateWithLifecycle()
    val favoriteIds by viewModel.favoriteIds.collectAsStateWithLifecycle()
    val context = LocalContext.current
    val lifecycle = LocalLifecycleOwner.current
    // The long-lived location listener reads this, so it always calls the latest onUserLocation
    // without restarting the location effect.
    val currentOnUserLocation by rememberUpdatedState(onUserLocation)

    // Either permission is enough: coarse fixes still reload the chargers by distance.
    var hasLocationPermission by remember {
        // This is checked once at first composition. After that, only the launcher's result
        // changes it.
        mutableStateOf(LOCATION_PERMISSIONS.any { ContextCompat.checkSelfPermission(context, it) == PackageManager.PERMISSION_GRANTED })
    }
    // If only coarse location is granted, this is still true.
    val permissionLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { grants ->
        hasLocationPermission = grants.values.any { it }
    }
    // The prompt runs at most once per entry into composition, and only if no location permission
    // is held yet.
    LaunchedEffect(Unit) {
        if (!hasLocationPermission) permissionLauncher.launch(LOCATION_PERMISSIONS)
    }
    // The last known fix is used at once; later fixes come at most once a minute and after a move
    // of about 1 km, the distance at which the view model reloads.
    DisposableEffect(hasLocationPermission) {
        // The effect is keyed on permission, so gaining permission disposes the empty registration
        // and registers with real providers.
        val manager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        val listener = LocationListener { location ->
            viewModel.onLocationUpdated(location.latitude, location.longitude)
            currentOnUserLocation(location.latitude, location.longitude)
        }
        // Without permission, no LocationManager calls that require it are made. With permission,
        // only providers that are currently enabled are used.
        val providers = if (hasLocationPermission) {
            listOf(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER).filter { manager.isProviderEnabled(it) }
        } else {
            emptyList()
        }
        // The newest of the providers' last known fixes, chosen by time, goes through the same
        // listener as live fixes.
        providers.mapNotNull { manager.getLastKnownLocation(it) }.maxByOrNull { it.time }?.let { listener.onLocationChanged(it) }
        // Callbacks run on the main looper, so the view model and onUserLocation are called on the
        // main thread.
        providers.forEach { manager.requestLocationUpdates(it, 60_000L, 1_000f, listener, Looper.getMainLooper()) }
        // Removing the listener on dispose, which includes a permission change, keeps a single
        // registration alive.
        onDispose { manager.removeUpdates(listener) }
    }

    // Until a fix arrives the map shows Lahore, the same default the view model queries around.
    val mapView = remember {
        // Uses MAPNIK tiles with pinch zoom, hides the built-in zoom buttons, scales tiles to
        // screen density and starts at zoom 12.
        MapView(context).apply {
            setTileSource(TileSourceFactory.MAPNIK)
            setMultiTouchControls(true)
            zoomController.setVisibility(CustomZoomButtonsController.Visibility.NEVER)
            setTilesScaledToDpi(true)
            controller.setZoom(12.0)
            // The state is read only at creation, and later moves go through the controller.
            controller.setCenter(GeoPoint(state.userLat ?: 31.5204, state.userLng ?: 74.3587))
        }
    }
    // The map is detached when the effect is disposed, whether the screen leaves composition or
    // the lifecycle owner changes.
    DisposableEffect(lifecycle, mapView) {
        val observer = LifecycleEventObserver { _, event ->
            when (event) {
                Lifecycle.Event.ON_RESUME -> mapView.onResume()
                Lifecycle.Event.ON_PAUSE -> mapView.onPause()
                else -> Unit
            }
        }
        lifecycle.lifecycle.addObserver(observer)
        onDispose {
            lifecycle.lifecycle.removeObserver(observer)
            mapView.onDetach()
        }
    }
    // Runs only when the flag changes. It flies to zoom 14 over 800 ms and then consumes the flag.
    // If coordinates are missing, nothing happens and the flag is left set.
    LaunchedEffect(state.shouldFlyToUser) {
        val lat = state.userLat
        val lng = state.userLng
        if (state.shouldFlyToUser && lat != null && lng != null) {
            mapView.controller.animateTo(GeoPoint(lat, lng), 14.0, 800L)
            viewModel.consumeFlyToUser()
        }
    }
    // A search's chargers are brought into view: one is centred, several are fitted with a margin.
    LaunchedEffect(state.chargers) {
        // This applies only while a search query is not blank. The margin is 48 dp in pixels, so a
        // density of 3 gives 144 px.
        val points = state.chargers.map { GeoPoint(it.lat, it.lng) }
        if (state.searchQuery.isBlank() || points.isEmpty()) return@LaunchedEffect
        if (points.size == 1) mapView.controller.animateTo(points[0], 14.0, 800L)
        else mapView.zoomToBoundingBox(BoundingBox.fromGeoPointsSafe(points), true, (48 * context.resources.displayMetrics.density).toInt())
    }

    // If the selected id is no longer in the list, selected is null and the card is hidden.
    val selected = state.chargers.firstOrNull { it.id == state.selectedChargerId }
    Box(Modifier.fillMaxSize()) {
        // Every update clears all overlays and adds one marker per charger. The markers are
        // therefore always built from the state read in this composition.
        AndroidView(
            factory = { mapView },
            modifier = Modifier.fillMaxSize(),
            // The pins are rebuilt whenever the chargers or the selection change.
            update = { map ->
                map.overlays.clear()
                state.chargers.forEach { charger ->
                    map.overlays.add(Marker(map).apply {
                        // The bottom-centre anchor matches the tip that createCapsulePinDrawable
                        // draws at the bottom centre.
                        id = charger.id
                        title = charger.displayName
                        position = GeoPoint(charger.lat, charger.lng)
                        setAnchor(Marker.ANCHOR_CENTER, Marker.ANCHOR_BOTTOM)
                        // Power is rounded and shown only when positive, so 7.4 shows "7 kW" and
                        // null or 0 shows no label. Only "free" and "busy" statuses, in any case,
                        // get a dot.
                        icon = createCapsulePinDrawable(
                            context,
                            speedPinColor(charger.speed).toArgb(),
                            charger.powerKw?.takeIf { it > 0 }?.let { "${it.roundToInt()} kW" },
                            when (charger.status.lowercase()) {
                                "free" -> PakStatusFreeDot.toArgb()
                                "busy" -> PakErrorRed.toArgb()
                                else -> null
                            },
                            charger.id == state.selectedChargerId,
                        )
                        // A null info window stops osmdroid from showing its bubble on tap.
                        infoWindow = null
                        // Tapping the pin that is already selected passes null, which clears the
                        // selection. Returning true consumes the tap.
                        setOnMarkerClickListener { _, _ ->
                            viewModel.selectCharger(charger.id.takeIf { it != state.selectedChargerId })
                            true
                        }
                    })
                }
                map.invalidate()
            },
        )
        // The translucent top panel sits below the status bar and draws over the map.
        Column(Modifier.fillMaxWidth().background(PakOffWhite.copy(alpha = 0.94f)).windowInsetsPadding(WindowInsets.statusBars)) {
            IosSearchField(
                value = state.searchQuery,
                onValueChange = viewModel::onSearchQueryChange,
                placeholder = "Search chargers, cities or roads",
                testTag = "map_search_input",
            )
            // Chips are matched to entries by label, so each MapFilterChip label must be unique.
            IosChipRow(
                options = MapFilterChip.entries.map { it.label },
                isSelected = { label -> state.selectedFilters.any { it.label == label } },
                onSelect = { label -> viewModel.toggleFilter(MapFilterChip.entries.first { it.label == label }) },
            )
            OfflineBanner(isOffline = state.isOffline)
            // A single progress bar covers both the first load and a refresh.
            if (state.isLoading || state.isRefreshing) {
                LinearProgressIndicator(Modifier.fillMaxWidth(), color = PakBluePrimary)
            }
        }
        // The error card is centred over the map, and retrying calls refresh.
        state.errorMessage?.let { message ->
            Box(Modifier.align(Alignment.Center)) {
                ErrorStateCard(message = message, onRetry = viewModel::refresh)
            }
        }
        Column(
            modifier = Modifier.align(Alignment.CenterEnd).padding(12.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            MapButton(Icons.Rounded.Refresh, "Refresh", viewModel::refresh)
            MapButton(Icons.Rounded.Route, "Plan a trip", onTripClick)
            MapButton(Icons.Outlined.Info, "About PakEV", onAboutClick)
        }
        Column(Modifier.align(Alignment.BottomCenter).fillMaxWidth()) {
            // Aligned to the end, the button sits above the selected charger's card when one is
            // shown.
            ExtendedFloatingActionButton(
                onClick = onAddChargerClick,
                // The button's text is hidden from accessibility, so the icon names it.
                icon = { Icon(Icons.Rounded.Add, contentDescription = "Add your charger") },
                text = { Text("Add your charger") },
                modifier = Modifier.align(Alignment.End).padding(12.dp),
                containerColor = PakBluePrimary,
                contentColor = PakWhite,
            )
            if (selected != null) {
                ChargerCard(
                    charger = selected,
                    isFavorite = selected.id in favoriteIds,
                    onFavoriteClick = { viewModel.toggleFavorite(selected) },
                    onClick = { onChargerClick(selected.id) },
                )
            }
        }
    }
}

@Composable
private fun MapButton(icon: ImageVector, label: String, onClick: () -> Unit) {
    SmallFloatingActionButton(onClick = onClick, containerColor = PakWhite, contentColor = PakBluePrimary) {
        Icon(icon, contentDescription = label)
    }
}

/**
 * A map pin: a capsule filled with the colour and a tip at its bottom centre, so it is anchored
 * there. The label, if any, is written in white, after a dot of dotArgb when that is given. A
 * selected pin is a quarter larger with a navy outline; the others have a white one.
 */
fun createCapsulePinDrawable(context: Context, colorArgb: Int, label: String?, dotArgb: Int?, selected: Boolean): Drawable {
    // All sizes scale by the screen density, and by a further 1.25 when selected. For example,
    // with a density of 2 and no selection, the stroke is 4, the body height 48 and the tip 12, so
    // the bitmap is 48 + 12 + 8 = 68 px tall.
    val unit = context.resources.displayMetrics.density * if (selected) 1.25f else 1f
    val textPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = PakWhite.toArgb()
        textSize = 12 * unit
        typeface = Typeface.DEFAULT_BOLD
    }
    val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    // The outline is drawn at twice this width, centred on the path, so it reaches one stroke
    // outside the body. That is why the body is inset by one stroke on each side.
    val stroke = (if (selected) 3 else 2) * unit
    val height = 24 * unit
    val tip = 6 * unit
    val dot = if (dotArgb != null) 8 * unit else 0f
    val gap = if (dotArgb != null && label != null) 4 * unit else 0f
    val content = dot + gap + (label?.let(textPaint::measureText) ?: 0f)
    // The width is never less than the height, so a pin with little or no content is drawn as a
    // circle. With a density of 2, a dot and a label 30 px wide give content 16 + 8 + 30 = 54 and
    // width 86.
    val width = maxOf(height, content + 16 * unit)
    val bitmap = Bitmap.createBitmap(ceil(width + 2 * stroke).toInt(), ceil(height + tip + 2 * stroke).toInt(), Bitmap.Config.ARGB_8888)
    val canvas = Canvas(bitmap)
    val body = RectF(stroke, stroke, stroke + width, stroke + height)
    // Both parts run clockwise, so together they fill as one shape.
    val shape = Path().apply {
        addRoundRect(body, height / 2, height / 2, Path.Direction.CW)
        // The tip starts one unit above the body's bottom, so it overlaps the body and leaves no
        // seam.
        moveTo(body.centerX() - tip, body.bottom - unit)
        lineTo(body.centerX() + tip, body.bottom - unit)
        lineTo(body.centerX(), body.bottom + tip)
        close()
    }
    // The outline is drawn first. The fill then covers its inner half, so only the outer stroke
    // width stays visible.
    paint.style = Paint.Style.STROKE
    paint.strokeWidth = 2 * stroke
    paint.strokeJoin = Paint.Join.ROUND
    paint.color = if (selected) PakNavy.toArgb() else PakWhite.toArgb()
    canvas.drawPath(shape, paint)
    paint.style = Paint.Style.FILL
    paint.color = colorArgb
    canvas.drawPath(shape, paint)
    // The dot, gap and label are centred as one block in the body.
    val start = body.centerX() - content / 2
    if (dotArgb != null) {
        paint.color = PakWhite.toArgb()
        // A white ring one unit wide is drawn under the coloured dot.
        canvas.drawCircle(start + dot / 2, body.centerY(), dot / 2 + unit, paint)
        paint.color = dotArgb
        canvas.drawCircle(start + dot / 2, body.centerY(), dot / 2, paint)
    }
    if (label != null) {
        // Ascent is negative, so subtracting half of ascent plus descent puts the text's vertical
        // middle on the body's centre line.
        canvas.drawText(label, start + dot + gap, body.centerY() - (textPaint.ascent() + textPaint.descent()) / 2, textPaint)
    }
    return BitmapDrawable(context.resources, bitmap)
}
