/*
 * Collects a charger listing from a host and hands it to the view model as one
 * CreateChargerRequest when the submit button is pressed. Every form field lives in local
 * remembered Compose state seeded with defaults, while feedback flows back through the view
 * model's uiState as per-field errors, a form-level error and an in-progress flag. An osmdroid
 * MapView is built once per visit, and its scroll listener writes the map center into the pin
 * coordinates, so the coordinate readout follows the map. A DisposableEffect forwards the host
 * lifecycle to the map and detaches it when the screen leaves composition. On submit, blank or
 * unparsable inputs are replaced by fallback values before the request is built.
 */
package com.example.ui.host

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.outlined.LocationOn
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.material3.minimumInteractiveComponentSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableDoubleStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.example.data.model.CreateChargerRequest
import com.example.data.model.PakEvConstants
import com.example.ui.account.AccountViewModel
import com.example.ui.theme.PakBluePrimary
import com.example.ui.theme.PakDivider
import com.example.ui.theme.PakErrorRed
import com.example.ui.theme.PakNavy
import com.example.ui.theme.PakOffWhite
import com.example.ui.theme.PakTextMuted
import com.example.ui.theme.PakWhite
import java.util.Locale
import org.osmdroid.events.MapListener
import org.osmdroid.events.ScrollEvent
import org.osmdroid.events.ZoomEvent
import org.osmdroid.tileprovider.tilesource.TileSourceFactory
import org.osmdroid.util.GeoPoint
import org.osmdroid.views.MapView

/** Host form for submitting a new charger for approval. */
@OptIn(ExperimentalMaterial3Api::class, ExperimentalLayoutApi::class)
@Composable
fun CreateChargerScreen(
    viewModel: AccountViewModel,
    onBack: () -> Unit,
    onDone: () -> Unit
) {
    // Collected with the lifecycle, so updates stop while the screen is below the started state;
    // each new state from the view model recomposes the form, refreshing errors and the button.
    val state by viewModel.uiState.collectAsStateWithLifecycle()
    // Needed only to construct the MapView below.
    val context = LocalContext.current
    // Its lifecycle drives the map's resume and pause, and it is a key of the DisposableEffect, so
    // a different owner causes the observer to be re-registered on the new one.
    val lifecycle = LocalLifecycleOwner.current

    // Text fields hold raw strings exactly as typed; trimming and number parsing happen only when
    // the request is built on submit.
    var title by remember { mutableStateOf("") }
    // "home" or "business"
    var chargerType by remember { mutableStateOf("home") }
    // Single-select value; a chip shows as selected only if this string equals an entry of
    // PakEvConstants.CITIES, but the value is submitted either way.
    var city by remember { mutableStateOf("Lahore") }
    var address by remember { mutableStateOf("") }
    // Coordinates of the map center; the pin is drawn fixed at the center of the map,
    // so panning the map changes the picked location.
    var pinLat by remember { mutableDoubleStateOf(31.5204) }
    // These also seed the map's first center, because the MapView factory reads them once when the
    // map is built.
    var pinLng by remember { mutableDoubleStateOf(74.3587) }
    // A set, so toggling a chip adds or removes one name and a connector can never appear twice.
    var connectors by remember { mutableStateOf(setOf("Type 2")) }
    // Feeds the field labelled Power (kW) and becomes powerKw at submit, for example "7.4" gives
    // 7.4 and "abc" falls back to 7.4.
    var powerKw by remember { mutableStateOf("7.4") }
    // Either "per_kwh" or "per_hour", sent to the request unchanged.
    var pricingMode by remember { mutableStateOf("per_kwh") }
    // Feeds the field labelled Rate and becomes price, for example "75" gives 75.0 and an
    // unparsable entry falls back to 75.0.
    var price by remember { mutableStateOf("75") }
    var idleFee by remember { mutableStateOf("") }
    // Holds payment keys, not labels; the defaults show as selected only if they match keys in
    // PakEvConstants.PAYMENT_METHODS.
    var payMethods by remember { mutableStateOf(setOf("cash", "jazzcash")) }
    // Free text with no format check here; only surrounding whitespace is removed before sending.
    var openTime by remember { mutableStateOf("08:00") }
    var closeTime by remember { mutableStateOf("22:00") }
    // May stay empty; unlike connectors and payment methods, an empty set is sent as an empty list
    // with no fallback.
    var amenities by remember { mutableStateOf(emptySet<String>()) }

    // The map instance is kept across recompositions for this screen visit.
    val mapView = remember {
        MapView(context).apply {
            // MAPNIK is osmdroid's standard OpenStreetMap tile source.
            setTileSource(TileSourceFactory.MAPNIK)
            // Enables multi-touch gestures such as pinch zoom on the map.
            setMultiTouchControls(true)
            controller.setZoom(12.5)
            // Centering on the initial pin makes the first readout match the point under the drawn
            // pin.
            controller.setCenter(GeoPoint(pinLat, pinLng))
            // This listener is the only path from the map back into the Compose state.
            addMapListener(object : MapListener {
                override fun onScroll(event: ScrollEvent?): Boolean {
                    // The pin sits at the view center, so the map center is the picked location.
                    mapCenter.let { center ->
                        pinLat = center.latitude
                        // Writing to snapshot state from the listener triggers recomposition, so
                        // the coordinate text under the heading updates as the host pans.
                        pinLng = center.longitude
                    }
                    return true
                }

                // Zoom events are ignored, so only scroll events move the stored pin.
                override fun onZoom(event: ZoomEvent?): Boolean = false
            })
        }
    }

    // The effect reruns if the lifecycle owner or map instance changes, and its onDispose runs
    // before each rerun and when the screen leaves composition.
    DisposableEffect(lifecycle, mapView) {
        // Mirrors the host's resume and pause onto the map; other lifecycle events are ignored.
        val observer = LifecycleEventObserver { _, event ->
            when (event) {
                Lifecycle.Event.ON_RESUME -> mapView.onResume()
                Lifecycle.Event.ON_PAUSE -> mapView.onPause()
                else -> Unit
            }
        }
        // A lifecycle observer added late is replayed the events up to the current state, so a
        // screen that is already resumed still calls mapView.onResume here.
        lifecycle.lifecycle.addObserver(observer)
        // The observer is removed before the map is detached, so no later lifecycle event reaches
        // a detached map.
        MapViewDisposable(lifecycle, observer, mapView)
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Add your charger") },
                navigationIcon = {
                    IconButton(
                        onClick = onBack,
                        modifier = Modifier.minimumInteractiveComponentSize()
                    ) {
                        // The description is what accessibility services announce for the back
                        // button.
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back")
                    }
                },
                colors = TopAppBarDefaults.topAppBarColors(containerColor = PakOffWhite)
            )
        },
        containerColor = PakOffWhite
    ) { padding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .verticalScroll(rememberScrollState())
                .padding(16.dp)
        ) {
            // Each field maps to a list of messages; only the first is shown under the field.
            val titleError = state.hostFieldErrors["title"]?.firstOrNull()
            // isError checks only that the key is present, so the error styling depends on the map
            // entry while the text depends on the list having a first message.
            OutlinedTextField(
                value = title,
                onValueChange = { title = it },
                modifier = Modifier
                    .fillMaxWidth()
                    .testTag("create_charger_title"),
                label = { Text("Charger title") },
                supportingText = if (titleError != null) {
                    { Text(titleError, color = PakErrorRed) }
                } else null,
                isError = state.hostFieldErrors["title"] != null,
                singleLine = true
            )

            Spacer(Modifier.height(12.dp))
            Text("Charger type", style = MaterialTheme.typography.titleSmall, color = PakNavy)
            // Each pair is the stored value and the label shown; only the value goes into
            // chargerType.
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                listOf(
                    "home" to "Home charger",
                    "business" to "Business charger"
                ).forEach { (value, label) ->
                    FilterChip(
                        selected = chargerType == value,
                        onClick = { chargerType = value },
                        label = { Text(label) },
                        enabled = true,
                        shape = CircleShape,
                        colors = FilterChipDefaults.filterChipColors(
                            containerColor = PakWhite,
                            selectedContainerColor = PakBluePrimary,
                            selectedLabelColor = PakWhite
                        ),
                        border = null
                    )
                }
            }

            Spacer(Modifier.height(12.dp))
            Text("City", style = MaterialTheme.typography.titleSmall, color = PakNavy)
            // FlowRow wraps the city chips onto new lines when they do not fit the width.
            FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Tapping any chip sets city to that option, so exactly one city is marked at a
                // time.
                PakEvConstants.CITIES.forEach { option ->
                    FilterChip(
                        selected = city == option,
                        onClick = { city = option },
                        label = { Text(option) },
                        enabled = true,
                        shape = CircleShape,
                        colors = FilterChipDefaults.filterChipColors(
                            containerColor = PakWhite,
                            selectedContainerColor = PakBluePrimary,
                            selectedLabelColor = PakWhite
                        ),
                        border = null
                    )
                }
            }

            Spacer(Modifier.height(12.dp))
            // Same pattern as the title field, keyed by "address" in the field-error map.
            val addressError = state.hostFieldErrors["address"]?.firstOrNull()
            OutlinedTextField(
                value = address,
                onValueChange = { address = it },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("Address") },
                supportingText = if (addressError != null) {
                    { Text(addressError, color = PakErrorRed) }
                } else null,
                isError = state.hostFieldErrors["address"] != null
            )

            Spacer(Modifier.height(14.dp))
            // The readout uses Locale.US so the decimal separator is always a dot, and four
            // decimals, for example 31.5204 and 74.3587 show as "31.5204, 74.3587".
            Text("Pin exact location on map", style = MaterialTheme.typography.titleSmall, color = PakNavy)
            Text(
                "Pan the map so the pin sits on your charger (${String.format(Locale.US, "%.4f, %.4f", pinLat, pinLng)})",
                style = MaterialTheme.typography.bodySmall,
                color = PakTextMuted
            )
            Spacer(Modifier.height(8.dp))
            // The Surface gives the map a fixed 220 dp height, a rounded outline and a border.
            Surface(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(220.dp),
                shape = RoundedCornerShape(16.dp),
                border = BorderStroke(1.dp, PakDivider)
            ) {
                // A fixed pin at the center of the map; the host moves the map underneath it.
                Box(modifier = Modifier.fillMaxSize()) {
                    // The factory returns the remembered instance, so recomposition keeps one map
                    // view instead of building a new one.
                    AndroidView(
                        factory = { mapView },
                        modifier = Modifier.fillMaxSize()
                    )
                    // Declared after the map inside the Box, so it is drawn on top of it.
                    Icon(
                        imageVector = Icons.Outlined.LocationOn,
                        contentDescription = "Selected charger location",
                        tint = PakBluePrimary,
                        modifier = Modifier
                            .size(40.dp)
                            .align(Alignment.Center)
                            // Lift the icon so its tip, not its middle, marks the map center.
                            .padding(bottom = 14.dp)
                    )
                }
            }

            Spacer(Modifier.height(14.dp))
            Text("Connectors", style = MaterialTheme.typography.titleSmall, color = PakNavy)
            FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Multi-select: each chip toggles its own entry in the connectors set.
                PakEvConstants.CONNECTORS.forEach { option ->
                    val selected = option in connectors
                    // For example, with connectors {"Type 2"}, tapping "Type 2" leaves an empty
                    // set; the submit then still sends ["Type 2"].
                    FilterChip(
                        selected = selected,
                        onClick = { connectors = if (selected) connectors - option else connectors + option },
                        label = { Text(option) },
                        enabled = true,
                        shape = CircleShape,
                        colors = FilterChipDefaults.filterChipColors(
                            containerColor = PakWhite,
                            selectedContainerColor = PakBluePrimary,
                            selectedLabelColor = PakWhite
                        ),
                        border = null
                    )
                }
            }

            Spacer(Modifier.height(12.dp))
            Text("Pricing mode", style = MaterialTheme.typography.titleSmall, color = PakNavy)
            // Pairs are the stored pricing value and its label, as in the charger type row.
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                listOf(
                    "per_kwh" to "Per kWh",
                    "per_hour" to "Per hour"
                ).forEach { (value, label) ->
                    FilterChip(
                        selected = pricingMode == value,
                        onClick = { pricingMode = value },
                        label = { Text(label) },
                        enabled = true,
                        shape = CircleShape,
                        colors = FilterChipDefaults.filterChipColors(
                            containerColor = PakWhite,
                            selectedContainerColor = PakBluePrimary,
                            selectedLabelColor = PakWhite
                        ),
                        border = null
                    )
                }
            }

            Spacer(Modifier.height(10.dp))
            // Each field takes weight 1f, so the three split the row width equally.
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
                // The decimal keyboard is only an input hint; any text can still end up here, and
                // parsing at submit handles bad values.
                OutlinedTextField(
                    value = powerKw,
                    onValueChange = { powerKw = it },
                    modifier = Modifier.weight(1f),
                    label = { Text("Power (kW)") },
                    singleLine = true,
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal)
                )
                OutlinedTextField(
                    value = price,
                    onValueChange = { price = it },
                    modifier = Modifier.weight(1f),
                    label = { Text("Rate") },
                    singleLine = true,
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number)
                )
                OutlinedTextField(
                    value = idleFee,
                    onValueChange = { idleFee = it },
                    modifier = Modifier.weight(1f),
                    label = { Text("Idle fee") },
                    singleLine = true,
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number)
                )
            }

            Spacer(Modifier.height(10.dp))
            // Opening and closing times sit side by side with equal widths.
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
                OutlinedTextField(
                    value = openTime,
                    onValueChange = { openTime = it },
                    modifier = Modifier.weight(1f),
                    label = { Text("Opens") },
                    singleLine = true
                )
                OutlinedTextField(
                    value = closeTime,
                    onValueChange = { closeTime = it },
                    modifier = Modifier.weight(1f),
                    label = { Text("Closes") },
                    singleLine = true
                )
            }

            Spacer(Modifier.height(12.dp))
            Text("Accepted payment methods (paid directly to you)", style = MaterialTheme.typography.titleSmall, color = PakNavy)
            FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Each entry destructures into a stored key and a display label; only keys go into
                // payMethods.
                PakEvConstants.PAYMENT_METHODS.forEach { (key, label) ->
                    val selected = key in payMethods
                    // Tapping a selected method removes its key and tapping an unselected one adds
                    // it, so an empty set is possible and is handled at submit.
                    FilterChip(
                        selected = selected,
                        onClick = { payMethods = if (selected) payMethods - key else payMethods + key },
                        label = { Text(label) },
                        enabled = true,
                        shape = CircleShape,
                        colors = FilterChipDefaults.filterChipColors(
                            containerColor = PakWhite,
                            selectedContainerColor = PakBluePrimary,
                            selectedLabelColor = PakWhite
                        ),
                        border = null
                    )
                }
            }

            Spacer(Modifier.height(12.dp))
            Text("Amenities", style = MaterialTheme.typography.titleSmall, color = PakNavy)
            FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Amenity names are stored as shown, with the same toggle rule as connectors.
                PakEvConstants.AMENITIES.forEach { option ->
                    val selected = option in amenities
                    FilterChip(
                        selected = selected,
                        onClick = { amenities = if (selected) amenities - option else amenities + option },
                        label = { Text(option) },
                        enabled = true,
                        shape = CircleShape,
                        colors = FilterChipDefaults.filterChipColors(
                            containerColor = PakWhite,
                            selectedContainerColor = PakBluePrimary,
                            selectedLabelColor = PakWhite
                        ),
                        border = null
                    )
                }
            }

            // The form-level message is shown only when it is neither null nor blank.
            val formError = state.hostFormError
            if (!formError.isNullOrBlank()) {
                Spacer(Modifier.height(10.dp))
                Text(formError, style = MaterialTheme.typography.bodySmall, color = PakErrorRed)
            }

            Spacer(Modifier.height(18.dp))
            // On click, title, address and times are trimmed; an empty connector set becomes
            // ["Type 2"], an empty payment set becomes ["cash"], unparsable power and rate become
            // 7.4 and 75.0, and sets become lists in iteration order; onDone is passed through
            // so the view model decides when to call it.
            Button(
                onClick = {
                    viewModel.createHostCharger(
                        request = CreateChargerRequest(
                            title = title.trim(),
                            kind = chargerType,
                            city = city,
                            address = address.trim(),
                            lat = pinLat,
                            lng = pinLng,
                            connectors = connectors.toList().ifEmpty { listOf("Type 2") },
                            powerKw = powerKw.toDoubleOrNull() ?: 7.4,
                            pricingMode = pricingMode,
                            price = price.toDoubleOrNull() ?: 75.0,
                            paymentMethods = payMethods.toList().ifEmpty { listOf("cash") },
                            openFrom = openTime.trim(),
                            openTo = closeTime.trim(),
                            amenities = amenities.toList()
                        ),
                        onDone = onDone
                    )
                },
                modifier = Modifier
                    .fillMaxWidth()
                    .height(52.dp)
                    .testTag("submit_create_charger_button"),
                enabled = !state.isFormSubmitting,
                shape = RoundedCornerShape(14.dp),
                colors = ButtonDefaults.buttonColors(containerColor = PakBluePrimary)
            ) {
                // Disabling the button on the same flag ignores repeated taps while a request is
                // pending, and the spinner replaces the label meanwhile.
                if (state.isFormSubmitting) {
                    CircularProgressIndicator(modifier = Modifier.size(20.dp), strokeWidth = 2.dp, color = PakWhite)
                } else {
                    Text("Submit charger for approval", fontWeight = FontWeight.SemiBold)
                }
            }
            // Extra bottom space keeps the button off the very end of the scrolled content.
            Spacer(Modifier.height(28.dp))
        }
    }
}
