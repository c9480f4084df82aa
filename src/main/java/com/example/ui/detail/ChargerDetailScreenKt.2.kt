/*
 * Renders the scrollable body of a booking sheet from state holders that the caller owns and
 * passes in. The date, time and payment chips and the duration buttons write straight into those
 * holders. The confirm button reads them back and hands them to onConfirm. Nothing is validated
 * here: per-field messages come back through fieldErrors under the keys "date", "time" and
 * "hours", and a general message through errorMessage. Booked ranges, the checking flag and the
 * cost estimate are computed by the caller and only displayed.
 */
package com.example.ui.detail

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.minimumInteractiveComponentSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableDoubleState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.example.data.model.ChargerDetail
import com.example.ui.components.formatPkrNumber
import com.example.ui.theme.PakBluePrimary
import com.example.ui.theme.PakBlueSoftSurface
import com.example.ui.theme.PakErrorRed
import com.example.ui.theme.PakNavy
import com.example.ui.theme.PakTextMuted
import com.example.ui.theme.PakTextPrimary
import com.example.ui.theme.PakWhite
import java.util.Locale

// Content of the booking bottom sheet: booked times, date, start time, duration,
// payment method, estimated cost, error texts and the confirm button.
@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun ColumnScope.BookingBottomSheetContent(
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
        androidx.compose.material3.Surface(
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
        // This Surface is the same material3 Surface as the fully qualified one above; both give
        // the same soft rounded panel style.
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
