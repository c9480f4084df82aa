/*
 * Gathers a charging booking in a modal sheet. It builds a week of dates, half-hour start times
 * and the charger's allowed payment methods, and keeps the user's picks in Compose state. It
 * passes values and setter lambdas to the sheet content, so every change recomposes here and
 * refreshes the cost estimate.
 */
package com.example.ui.detail

import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableDoubleStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import com.example.data.model.ChargerDetail
import com.example.data.model.PakEvConstants
import com.example.ui.theme.PakWhite
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

// Booking bottom sheet: builds the date, time and payment choices and hands them,
// with the sheet's state, to the sheet content.
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun BookingBottomSheet(
    detail: ChargerDetail,
    bookedTimes: List<String>,
    slotsLoading: Boolean,
    bookingInProgress: Boolean,
    slotsError: String?,
    slotsByDate: Map<String, List<String>>,
    onDismiss: () -> Unit,
    onConfirm: (date: String, time: String, durationHours: Double, paymentMethod: String) -> Unit
) {
    // Remembered without keys, so the seven date entries are built once, when the sheet first
    // composes.
    val dateOptions = remember {
        val isoFmt = SimpleDateFormat("yyyy-MM-dd", Locale.US)
        val labelFmt = SimpleDateFormat("EEE, d MMM", Locale.US)
        val cal = Calendar.getInstance()
        (0..6).map { add ->
            val c = cal.clone() as Calendar
            // Each entry clones cal, so every offset counts from the same starting day and cal
            // itself stays unchanged.
            c.add(Calendar.DAY_OF_YEAR, add)
            val label = when (add) {
                0 -> "Today"; 1 -> "Tomorrow"; else -> labelFmt.format(c.time)
            }
            // The first element is the yyyy-MM-dd value held in selectedDate; the second is
            // display text only.
            isoFmt.format(c.time) to label
        }
    }
    // Hours 6 to 22 with two slots each give 34 times, from "06:00" to "22:30".
    val timeOptions = remember {
        (6..22).flatMap { h ->
            val hh = h.toString().padStart(2, '0')
            listOf("$hh:00", "$hh:30")
        }
    }

    // Keeps the charger options whose lowercased id is in the booking list, using the id when the
    // label is blank; if none match, the whole booking list is used instead.
    val paymentList = remember(detail.paymentOptions) {
        val allowedPayIds = PakEvConstants.BOOKING_PAYMENT_METHODS.map { it.first }.toSet()
        detail.paymentOptions
            .filter { it.id.lowercase(Locale.ROOT) in allowedPayIds }
            .map { it.id.lowercase(Locale.ROOT) to it.label.ifBlank { it.id } }
            .ifEmpty { PakEvConstants.BOOKING_PAYMENT_METHODS }
    }

    var selectedDate by remember { mutableStateOf(dateOptions.first().first) }
    var selectedTime by remember { mutableStateOf("10:00") }
    var durationHours by remember { mutableDoubleStateOf(2.0) }
    // Ids are lowercased above, so the selection matches the first element of each pair.
    var selectedPayment by remember { mutableStateOf(paymentList.first().first) }

    // Estimated cost for the selected duration; non-hourly prices assume 7.4 kW
    // when the power is unknown, capped at 22 kW.
    val estimatedCost = remember(detail.price, detail.powerKw, durationHours) {
        val p = detail.price ?: return@remember null
        // Example: amount 50 per hour for 2.0 hours gives 100.0.
        if (p.per.equals("hour", ignoreCase = true)) p.amount * durationHours
        else {
            // Example: amount 60 with powerKw 50 is capped at 22, so 2 hours gives 60 × 22 × 2 =
            // 2640.
            val kw = (detail.powerKw ?: 7.4).coerceAtMost(22.0)
            p.amount * kw * durationHours
        }
    }

    ModalBottomSheet(onDismissRequest = onDismiss, containerColor = PakWhite) {
        // The content gets only values and setters, so all selection state stays owned by this
        // function.
        BookingBottomSheetContent(
            detail = detail,
            slotsByDate = slotsByDate,
            slotsLoading = slotsLoading,
            slotsError = slotsError,
            bookedTimes = bookedTimes,
            bookingInProgress = bookingInProgress,
            onConfirm = onConfirm,
            dateOptions = dateOptions,
            selectedDate = selectedDate,
            onDateSelected = { selectedDate = it },
            timeOptions = timeOptions,
            selectedTime = selectedTime,
            onTimeSelected = { selectedTime = it },
            durationHours = durationHours,
            onDurationChange = { durationHours = it },
            paymentList = paymentList,
            selectedPayment = selectedPayment,
            onPaymentSelected = { selectedPayment = it },
            estimatedCost = estimatedCost,
        )
    }
}
