/*
 * Builds a Compose screen comparing a month's petrol cost against the cost of charging an electric
 * vehicle, using three preset vehicles and four charging rates. Three remembered state values
 * drive everything: the vehicle index, the monthly distance and the tariff index. The costs and
 * saving are plain values recomputed from that state on every recomposition rather than stored.
 * The caller supplies the petrol price per litre and a back callback. Results flow into a summary
 * card whose two bars are drawn by Bar, each scaled against the petrol cost.
 */
package com.example.ui.trip

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.IconButton
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.example.ui.components.IosInsetGroup
import com.example.ui.components.IosLargeTitle
import com.example.ui.components.IosSectionHeader
import com.example.ui.components.IosSegmentedControl
import com.example.ui.components.formatPkrLong
import com.example.ui.theme.PakBluePrimary
import com.example.ui.theme.PakFill
import com.example.ui.theme.PakOffWhite
import com.example.ui.theme.PakStatusFreeDot
import com.example.ui.theme.PakTextMuted
import com.example.ui.theme.PakTextPrimary
import com.example.ui.theme.PakWhite

import kotlin.math.max
import kotlin.math.roundToInt

/**
 * Preset vehicles in the same order as the first segmented control's labels; vehicleIdx indexes
 * this list, so index 0 must exist for the initial state.
 */
private val VEHICLES = listOf(
    Vehicle("Car", 12, 17, 1500),
    Vehicle("Motorbike", 45, 3, 900),
    Vehicle("Rickshaw", 25, 7, 2500)
)

/**
 * Charging options as label paired with rupees per unit, which the footer prints as "/unit". A
 * rate of 0 makes the electric cost 0, so the saving equals the whole petrol cost.
 */
private val TARIFFS = listOf(
    "Home" to 45,
    "Solar" to 0,
    "Host" to 70,
    "Fast" to 120
)

@Composable
fun CalculatorScreen(petrolPrice: Int, onBack: () -> Unit) {
    var vehicleIdx by remember { mutableIntStateOf(0) }
    // Starts at the first vehicle's default distance and is held as a Float because Slider works
    // in floats.
    var km by remember { mutableStateOf(VEHICLES[0].km.toFloat()) }
    var tariffIdx by remember { mutableIntStateOf(0) }

    val vehicle = VEHICLES[vehicleIdx]
    // Float divided by Int stays floating point: 1500 km at 12 km/litre and Rs 280/litre is 125
    // litres, or Rs 35,000.
    val petrolCost = (km / vehicle.kmPerLitre) * petrolPrice
    // Energy scales with distance in hundreds of km: 1500 km at 15 kWh per 100 km and Rs 45 per
    // unit is 225 kWh, or Rs 10,125.
    val evCost = (km / 100f) * vehicle.kwhPer100 * TARIFFS[tariffIdx].second
    // Clamped at zero so a costlier electric option shows no saving rather than a negative one.
    val saving = max(0f, petrolCost - evCost)

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(PakOffWhite)
            .windowInsetsPadding(WindowInsets.statusBars)
            .verticalScroll(rememberScrollState())
            .padding(bottom = 32.dp)
    ) {
        IconButton(onClick = onBack, content = ComposableSingletonsCalculatorScreen.backIconLambda)

        IosLargeTitle(title = "EV vs petrol", subtitle = "What you'd save each month")

        IosSegmentedControl(
            labels = VEHICLES.map { it.label },
            selectedIndex = vehicleIdx,
            onSelect = {
                vehicleIdx = it
                km = VEHICLES[it].km.toFloat()
            },
            modifier = Modifier.padding(horizontal = 16.dp)
        )

        IosSectionHeader("Distance a month")
        IosInsetGroup {
            Column(modifier = Modifier.padding(16.dp)) {
                Text(
                    text = "${km.roundToInt()} km",
                    color = PakTextPrimary,
                    fontSize = 22.sp,
                    fontWeight = FontWeight.Bold
                )
                // Both ends of the 100 to 6000 range are multiples of 50, so snapping keeps the
                // value inside the range. For example, 1234 divides to 24.68, rounds to 25 and
                // becomes 1250.
                Slider(
                    value = km,
                    // Snap the distance to steps of 50 km
                    onValueChange = { km = (it / 50f).roundToInt() * 50f },
                    valueRange = 100f..6000f,
                    colors = SliderDefaults.colors(
                        thumbColor = PakWhite,
                        activeTrackColor = PakBluePrimary,
                        inactiveTrackColor = PakFill
                    )
                )
            }
        }

        IosSectionHeader("Where you charge")
        IosSegmentedControl(
            labels = TARIFFS.map { it.first },
            selectedIndex = tariffIdx,
            onSelect = { tariffIdx = it },
            modifier = Modifier.padding(horizontal = 16.dp)
        )

        Spacer(modifier = Modifier.height(20.dp))
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp)
                .clip(RoundedCornerShape(18.dp))
                .background(PakWhite)
                .padding(20.dp)
        ) {
            Text("You'd save", color = PakTextMuted, fontSize = 15.sp)
            Text(
                formatPkrLong(saving.roundToInt()),
                color = PakStatusFreeDot,
                fontSize = 34.sp,
                fontWeight = FontWeight.Bold
            )
            Text("a month", color = PakTextMuted, fontSize = 15.sp)
            Spacer(modifier = Modifier.height(18.dp))
            // The petrol bar is measured against itself, so it is always full whenever petrolCost
            // is positive.
            Bar("Petrol", petrolCost, petrolCost, Color(0xFFFF9F0A))
            Spacer(modifier = Modifier.height(10.dp))
            // Scaled against the petrol cost: Rs 10,125 against Rs 35,000 fills about 0.29 of the
            // track.
            Bar("Electric", evCost, petrolCost, PakBluePrimary)
            Spacer(modifier = Modifier.height(14.dp))
            // Restates the inputs behind the figures above, read from the same vehicle and tariff
            // the cost calculations used.
            Text(
                "Petrol at Rs ${petrolPrice}/litre, ${vehicle.kmPerLitre} km/litre. " +
                    "Electric ${vehicle.kwhPer100} kWh per 100 km at Rs ${TARIFFS[tariffIdx].second}/unit.",
                color = PakTextMuted,
                fontSize = 13.sp
            )
        }
    }
}

@Composable
private fun Bar(label: String, value: Float, total: Float, color: Color) {
    Column {
        Row(Modifier.fillMaxWidth(), Arrangement.SpaceBetween, Alignment.CenterVertically) {
            Text(label, color = PakTextPrimary, fontSize = 15.sp)
            Text(
                formatPkrLong(value.roundToInt()),
                color = PakTextPrimary,
                fontSize = 15.sp,
                fontWeight = FontWeight.SemiBold
            )
        }
        Spacer(modifier = Modifier.height(4.dp))
        Box(
            Modifier
                .fillMaxWidth()
                .height(10.dp)
                .clip(RoundedCornerShape(5.dp))
                .background(PakFill)
        ) {
            // Keep a sliver of the bar visible even for tiny values
            val frac = if (total > 0f) (value / total).coerceIn(0.02f, 1f) else 0.02f
            // The fill width is frac of the enclosing track's width, with matching height and
            // corner rounding so it sits flush inside the track.
            Box(
                Modifier
                    .fillMaxWidth(frac)
                    .height(10.dp)
                    .clip(RoundedCornerShape(5.dp))
                    .background(color)
            )
        }
    }
}
