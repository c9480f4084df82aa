/*
 * Booking text-field handlers store each edit in its own Compose state holder, and submission
 * reads the four holders back and hands them to the confirm callback. The read helpers return a
 * State's current value, so reading them during composition ties the caller to later changes.
 */
package com.example.ui.detail

import androidx.compose.runtime.MutableDoubleState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

// Input handlers for the booking bottom sheet's text fields.
private fun onDateTextChange(value: String, state: MutableState<String>) {
    setDateText(state, value)
}

private fun onTimeTextChange(value: String, state: MutableState<String>) {
    setTimeText(state, value)
}

private fun onNotesChange(value: String, state: MutableState<String>) {
    setNotes(state, value)
}

// Forwards the collected booking values to the confirm callback.
private fun submitBooking(
    onConfirm: (String, String, Double, String) -> Unit,
    dateState: MutableState<String>,
    timeState: MutableState<String>,
    kwState: MutableDoubleState,
    notesState: MutableState<String>
) {
    // Argument order must match the callback's date, time, kW, notes parameters; swapping date and
    // time would still compile because both are strings.
    onConfirm(
        readDateText(dateState),
        readTimeText(timeState),
        readKwRequested(kwState),
        readNotes(notesState)
    )
}

private fun readDetailState(state: State<ChargerDetailUiState>): ChargerDetailUiState {
    return state.value
}

private fun readIsLoading(state: State<Boolean>): Boolean {
    return state.value
}

private fun readIsOffline(state: State<Boolean>): Boolean {
    return state.value
}

private fun setDateText(state: MutableState<String>, s: String) {
    state.value = s
}

private fun setTimeText(state: MutableState<String>, s: String) {
    state.value = s
}

/**
 * Writes doubleValue rather than value, so the requested kW stays a primitive double without
 * boxing.
 */
private fun setKwRequested(state: MutableDoubleState, d: Double) {
    state.doubleValue = d
}

private fun setNotes(state: MutableState<String>, s: String) {
    state.value = s
}
