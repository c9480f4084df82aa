/*
 * Drives the admin panel by keeping one immutable AdminUiState in a StateFlow and replacing it
 * with copy on every change. User actions first update the section, query or filter and then call
 * loadSection, which fetches only the active section's list from the repository and stores it.
 * refresh also reloads the overview, and act and the help-desk calls send changes to the
 * repository. Their results and errors reach the user through the toast field, which the UI clears
 * with consumeToast. Every request runs in viewModelScope, so it ends when the ViewModel is
 * cleared.
 */
package com.example.ui.admin

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.example.data.model.AdminSupportThread
import com.example.data.remote.ApiResult
import com.example.data.repository.PakEvRepository
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/** State + logic for the admin panel. */
class AdminViewModel(private val repository: PakEvRepository) : ViewModel(), AdminActions {

    private val _uiState = MutableStateFlow(AdminUiState())
    val uiState: StateFlow<AdminUiState> = _uiState.asStateFlow()

    /**
     * Holds the pending debounced search, so each new keystroke can cancel the previous one.
     */
    private var searchJob: Job? = null

    /**
     * The running section load; a newer loadSection cancels it, so the list answers the section
     * and filters shown.
     */
    private var loadJob: Job? = null

    /**
     * Loads the overview and the default section as soon as the ViewModel is created.
     */
    init { refresh() }

    override fun refresh() {
        viewModelScope.launch {
            // The spinner shows only while no overview exists yet, so later refreshes keep the old
            // overview on screen; any previous error is cleared.
            _uiState.update { it.copy(overviewLoading = it.overview == null, errorMessage = null) }
            when (val r = repository.adminOverview()) {
                is ApiResult.Success ->
                    _uiState.update { it.copy(overview = r.data, overviewLoading = false, unauthorized = false) }
                is ApiResult.Error ->
                    _uiState.update {
                        // unauthorized is true only for status 401 or 404; any other error leaves
                        // it false.
                        it.copy(
                            overviewLoading = false,
                            errorMessage = r.message,
                            unauthorized = r.statusCode == 404 || r.statusCode == 401
                        )
                    }
            }
        }
        // Starts its own coroutine, so the overview and section requests run at the same time and
        // may finish in either order.
        loadSection()
    }

    override fun selectSection(section: AdminSection) {
        // Picking the current section again does nothing, so it neither reloads nor clears the
        // query.
        if (section == _uiState.value.section) return
        // The query is cleared because each section has its own search.
        _uiState.update { it.copy(section = section, query = "") }
        loadSection()
    }

    override fun setChargerStatus(status: String) {
        _uiState.update { it.copy(chargerStatus = status) }
        // A filter change reloads at once, without the search debounce.
        loadSection()
    }

    override fun onQueryChange(q: String) {
        _uiState.update { it.copy(query = q) }
        // Typing "abc" quickly cancels the first two jobs, so only one loadSection runs, 350 ms
        // after the last keystroke.
        searchJob?.cancel()
        searchJob = viewModelScope.launch {
            delay(350) // debounce the server-side search
            loadSection()
        }
    }

    override fun consumeToast() = _uiState.update { it.copy(toast = null) }

    /** Load the data for the active section. */
    fun loadSection() {
        // The state is read before launching, so the request uses the section, query and filter as
        // they were at call time.
        val s = _uiState.value
        loadJob?.cancel()
        loadJob = viewModelScope.launch {
            _uiState.update { it.copy(loading = true) }
            var err: String? = null
            when (s.section) {
                AdminSection.CHARGERS -> {
                    // The filter "all" is sent as null, which means no status filter.
                    val status = s.chargerStatus.takeIf { it != "all" }
                    when (val r = repository.adminChargers(s.query, status)) {
                        is ApiResult.Success -> _uiState.update { it.copy(chargers = r.data) }
                        is ApiResult.Error -> err = r.message
                    }
                }
                AdminSection.USERS -> when (val r = repository.adminUsers(s.query)) {
                    is ApiResult.Success -> _uiState.update { it.copy(users = r.data) }
                    is ApiResult.Error -> err = r.message
                }
                // Bookings and reviews ignore the search query.
                AdminSection.BOOKINGS -> when (val r = repository.adminBookings()) {
                    is ApiResult.Success -> _uiState.update { it.copy(bookings = r.data) }
                    is ApiResult.Error -> err = r.message
                }
                AdminSection.REVIEWS -> when (val r = repository.adminReviews()) {
                    is ApiResult.Success -> _uiState.update { it.copy(reviews = r.data) }
                    is ApiResult.Error -> err = r.message
                }
                AdminSection.HELP -> when (val r = repository.adminSupport()) {
                    is ApiResult.Success -> _uiState.update { it.copy(supportThreads = r.data) }
                    is ApiResult.Error -> err = r.message
                }
            }
            // An error replaces the toast, but a success keeps the current toast, such as the one
            // set by act; loading is cleared either way.
            _uiState.update { it.copy(loading = false, toast = err ?: it.toast) }
        }
    }

    /** Runs an admin action on an item; shows [done] and refreshes on success. */
    override fun act(section: AdminSection, id: String, action: String, done: String) {
        viewModelScope.launch {
            when (val r = repository.adminAction(section.path, id, action)) {
                is ApiResult.Success -> {
                    _uiState.update { it.copy(toast = done) }
                    // refresh keeps the toast set just before it unless a reload fails.
                    refresh()
                }
                is ApiResult.Error -> _uiState.update { it.copy(toast = r.message) }
            }
        }
    }

    // ── Help Desk ──
    override fun openThread(id: String) {
        viewModelScope.launch {
            // A placeholder thread holding only the id opens the thread view while its content
            // loads.
            _uiState.update { it.copy(thread = AdminSupportThread(id = id), threadLoading = true) }
            when (val r = repository.adminSupportThread(id)) {
                is ApiResult.Success ->
                    _uiState.update { it.copy(thread = r.data, threadLoading = false) }
                is ApiResult.Error ->
                    _uiState.update { it.copy(toast = r.message, thread = null, threadLoading = false) }
            }
        }
    }

    override fun closeThread() {
        _uiState.update { it.copy(thread = null) }
        // Reloads the active section so that changes made in the thread appear in the list.
        loadSection()
    }

    override fun reply(text: String) {
        // Returns without a request when no thread is open, its id is null or the text is blank.
        val t = _uiState.value.thread ?: return
        val id = t.id ?: return
        if (text.isBlank()) return
        viewModelScope.launch {
            _uiState.update { it.copy(replying = true) }
            when (val r = repository.adminSupportReply(id, text)) {
                is ApiResult.Success ->
                    _uiState.update { it.copy(replying = false, thread = r.data) }
                is ApiResult.Error ->
                    _uiState.update { it.copy(replying = false, toast = r.message) }
            }
        }
    }

    override fun setThreadStatus(status: String) {
        val t = _uiState.value.thread ?: return
        viewModelScope.launch {
            // On success the thread is copied from the snapshot t rather than fetched again; any
            // status other than "closed" shows the reopened toast.
            when (val r = repository.adminSupportStatus(t.id, status)) {
                is ApiResult.Success ->
                    _uiState.update {
                        it.copy(
                            toast = if (status == "closed") "Conversation closed" else "Conversation reopened",
                            thread = t.copy(status = status)
                        )
                    }
                is ApiResult.Error -> _uiState.update { it.copy(toast = r.message) }
            }
        }
    }
}
