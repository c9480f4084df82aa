/*
 * Keeps two separate state streams for the account screens: one for the sign-in and sign-up form,
 * and one for the profile dashboard with its driver and host lists. A profile load runs first; on
 * success it starts parallel coroutines that each fill one list. Watching the repository's
 * signed-in flow reloads data on sign-in and resets the dashboard on sign-out. Each mutation calls
 * the repository, then sets a one-shot banner or form errors and may reload the affected lists.
 * The UI must call consumeBanner after showing a banner.
 */
package com.example.ui.account

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.example.data.model.Charger
import com.example.data.model.CreateChargerRequest
import com.example.data.model.PatchChargerRequest
import com.example.data.remote.ApiResult
import com.example.data.repository.PakEvRepository
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * Every public action launches in viewModelScope, so work still in flight is cancelled when the
 * ViewModel is cleared.
 */
class AccountViewModel(private val repository: PakEvRepository) : ViewModel() {

    /**
     * The initial value comes from hasToken(), so a stored token reads as signed in before the
     * flow emits. WhileSubscribed(5000) keeps the upstream collection alive for five seconds after
     * the last collector leaves.
     */
    val isSignedIn: StateFlow<Boolean> = repository.isSignedIn()
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), repository.hasToken())

    /**
     * Stays null until the repository's flow emits a code.
     */
    val pendingInviteCode: StateFlow<String?> = repository.getPendingInviteCode()
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), null)

    // Auth UI form state
    private val _authState = MutableStateFlow(AuthUiState())
    /**
     * Read-only view of the form state; only this class changes it, and it is separate from
     * uiState, so form errors never touch the dashboard.
     */
    val authState: StateFlow<AuthUiState> = _authState.asStateFlow()

    // Profile/dashboard State
    private val _uiState = MutableStateFlow(AccountUiState())
    /**
     * Read-only view of the dashboard state; every change goes through update or a whole-value
     * reset below.
     */
    val uiState: StateFlow<AccountUiState> = _uiState.asStateFlow()

    /**
     * The collector lives as long as the ViewModel. Each true emission reloads without forcing a
     * refresh, and each false emission resets the dashboard.
     */
    init {
        if (repository.hasToken()) {
            loadAccountData()
        }
        viewModelScope.launch {
            repository.isSignedIn().collect { signedIn ->
                if (signedIn) {
                    loadAccountData(forceRefresh = false)
                } else {
                    // Resetting to the default state drops the profile, every list, the banner and
                    // all loading flags at once.
                    _uiState.value = AccountUiState() // Clear data on logout
                }
            }
        }
    }

    /**
     * Clears the message and field errors so errors from the other mode are not shown on the new
     * form.
     */
    fun setSignUpMode(isSignUp: Boolean) {
        _authState.update { it.copy(isSignUpMode = isSignUp, errorMessage = null, fieldErrors = emptyMap()) }
    }

    /**
     * The loading flag and old errors are cleared before the call. On success, onSuccess runs
     * right after loadAccountData returns. That method launches its own coroutine, so the callback
     * fires before the profile arrives.
     */
    fun login(email: String, password: String, onSuccess: () -> Unit = {}) {
        viewModelScope.launch {
            _authState.update { it.copy(isLoading = true, errorMessage = null, fieldErrors = emptyMap()) }
            when (val result = repository.login(email, password)) {
                is ApiResult.Success -> {
                    _authState.update { it.copy(isLoading = false) }
                    loadAccountData(forceRefresh = true)
                    onSuccess()
                }
                is ApiResult.Error -> {
                    // fieldErrors holds the per-field messages from the error result, alongside
                    // the overall message.
                    _authState.update { it.copy(isLoading = false, errorMessage = result.message, fieldErrors = result.fieldErrors) }
                }
            }
        }
    }

    /**
     * Follows the same flow as login. The optional ref value is passed through to the repository
     * unchanged, including null.
     */
    fun signUp(name: String, email: String, phone: String, password: String, ref: String?, onSuccess: () -> Unit = {}) {
        viewModelScope.launch {
            _authState.update { it.copy(isLoading = true, errorMessage = null, fieldErrors = emptyMap()) }
            when (val result = repository.signUp(name, email, phone, password, ref)) {
                is ApiResult.Success -> {
                    _authState.update { it.copy(isLoading = false) }
                    loadAccountData(forceRefresh = true)
                    onSuccess()
                }
                is ApiResult.Error -> {
                    _authState.update { it.copy(isLoading = false, errorMessage = result.message, fieldErrors = result.fieldErrors) }
                }
            }
        }
    }

    /**
     * The dashboard is reset only after logout returns. authState is left as it was.
     */
    fun signOut() {
        viewModelScope.launch {
            repository.logout()
            _uiState.value = AccountUiState()
        }
    }

    /**
     * Without a token this returns without touching state. isPullRefresh chooses which spinner
     * shows, and forceRefresh is passed on to every fetch this starts.
     */
    fun loadAccountData(forceRefresh: Boolean = false, isPullRefresh: Boolean = false) {
        if (!repository.hasToken()) return
        viewModelScope.launch {
            // The full-screen loader shows only on a first load that is not a pull refresh. For
            // example, pulling down while a profile is loaded gives isProfileLoading false and
            // isRefreshing true. A first load with profile null gives isProfileLoading true. The
            // old profile stays visible while reloading.
            _uiState.update { it.copy(isProfileLoading = !isPullRefresh && it.profile == null, isRefreshing = isPullRefresh, profileError = null) }
            when (val result = repository.getMe(forceRefresh = forceRefresh)) {
                is ApiResult.Success -> {
                    _uiState.update { it.copy(profile = result.data, isProfileLoading = false, isRefreshing = false) }
                    // Fetch driver sub-properties
                    loadDriverSubData(forceRefresh)
                    // Host lists are fetched only when the returned profile has isHost set. Both
                    // sub-loads launch their own coroutines, so this coroutine ends without
                    // waiting for them.
                    if (result.data.isHost) {
                        loadHostData(forceRefresh)
                    }
                }
                is ApiResult.Error -> {
                    // On failure the previous profile and lists stay in place, and only the error
                    // text is set.
                    _uiState.update { it.copy(isProfileLoading = false, isRefreshing = false, profileError = result.message) }
                }
            }
        }
    }

    /**
     * Three independent coroutines run in parallel. Each changes only its own field through
     * update, an atomic read-modify-write, so results that finish together do not overwrite each
     * other. Failures are ignored and the old list stays.
     */
    private fun loadDriverSubData(forceRefresh: Boolean) {
        // Alerts
        viewModelScope.launch {
            when (val result = repository.getAlerts(forceRefresh = forceRefresh)) {
                is ApiResult.Success -> {
                    _uiState.update { it.copy(alerts = result.data) }
                }
                else -> {}
            }
        }
        // Bookings
        viewModelScope.launch {
            when (val result = repository.getMyBookings(asHost = false, forceRefresh = forceRefresh)) {
                is ApiResult.Success -> {
                    _uiState.update { it.copy(myBookings = result.data) }
                }
                else -> {}
            }
        }
        // Watches
        viewModelScope.launch {
            when (val result = repository.getMyWatches(forceRefresh = forceRefresh)) {
                is ApiResult.Success -> {
                    _uiState.update { it.copy(watches = result.data) }
                }
                else -> {}
            }
        }
    }

    /**
     * Unlike loadAccountData, this defaults to forceRefresh = true. It checks the token itself
     * because it is also called directly.
     */
    fun loadHostData(forceRefresh: Boolean = true) {
        if (!repository.hasToken()) return
        viewModelScope.launch {
            // Chargers
            when (val result = repository.getMyChargers(forceRefresh = forceRefresh)) {
                is ApiResult.Success -> {
                    _uiState.update { it.copy(myChargers = result.data) }
                }
                else -> {}
            }
        }
        // Host Bookings
        viewModelScope.launch {
            when (val result = repository.getMyBookings(asHost = true, forceRefresh = forceRefresh)) {
                is ApiResult.Success -> {
                    _uiState.update { it.copy(hostBookings = result.data) }
                }
                else -> {}
            }
        }
        // Reviews
        viewModelScope.launch {
            when (val result = repository.getMyReviews(forceRefresh = forceRefresh)) {
                is ApiResult.Success -> {
                    _uiState.update { it.copy(hostReviews = result.data) }
                }
                else -> {}
            }
        }
    }

    /**
     * The profile is replaced with the data the server returns. A banner is set on both outcomes,
     * and onDone runs only on success.
     */
    fun updateProfile(name: String, phone: String, onDone: () -> Unit) {
        viewModelScope.launch {
            _uiState.update { it.copy(isFormSubmitting = true) }
            when (val result = repository.updateMe(name, phone)) {
                is ApiResult.Success -> {
                    _uiState.update { it.copy(profile = result.data, isFormSubmitting = false, banner = "Profile updated") }
                    onDone()
                }
                is ApiResult.Error -> {
                    _uiState.update { it.copy(isFormSubmitting = false, banner = result.message) }
                }
            }
        }
    }

    /**
     * Nothing is fetched again. After the server accepts the call, the local state is patched:
     * unreadAlerts becomes 0 and every alert is marked read. A null profile stays null.
     */
    fun markAllAlertsRead() {
        viewModelScope.launch {
            when (repository.markAlertsRead()) {
                is ApiResult.Success -> {
                    // update unread counter in profile too
                    _uiState.update { state ->
                        state.copy(
                            profile = state.profile?.copy(unreadAlerts = 0),
                            alerts = state.alerts.map { it.copy(read = true) }
                        )
                    }
                }
                else -> {}
            }
        }
    }

    /**
     * On success every watch whose resolvedChargerId matches is removed locally, with no reload.
     * On failure the list stays as it was.
     */
    fun unwatchCharger(chargerId: String) {
        viewModelScope.launch {
            when (repository.unwatchCharger(chargerId)) {
                is ApiResult.Success -> {
                    _uiState.update { state -> state.copy(watches = state.watches.filter { it.resolvedChargerId != chargerId }) }
                }
                else -> {}
            }
        }
    }

    /**
     * The action string goes to the repository as given. On success only one side is reloaded:
     * host lists when isHostAction is true, driver lists otherwise.
     */
    fun performBookingAction(bookingId: String, action: String, isHostAction: Boolean) {
        viewModelScope.launch {
            _uiState.update { it.copy(isFormSubmitting = true) }
            when (val result = repository.updateBookingAction(bookingId, action)) {
                is ApiResult.Success -> {
                    _uiState.update { it.copy(isFormSubmitting = false, banner = "Booking updated") }
                    if (isHostAction) loadHostData(forceRefresh = true) else loadDriverSubData(forceRefresh = true)
                }
                is ApiResult.Error -> {
                    _uiState.update { it.copy(isFormSubmitting = false, banner = result.message) }
                }
            }
        }
    }

    /**
     * onDone runs only on success, after the driver-list reload has been launched but not
     * finished.
     */
    fun submitReview(bookingId: String, rating: Int, comment: String, onDone: () -> Unit) {
        viewModelScope.launch {
            _uiState.update { it.copy(isFormSubmitting = true) }
            when (val result = repository.createReview(bookingId, rating, comment)) {
                is ApiResult.Success -> {
                    _uiState.update { it.copy(isFormSubmitting = false, banner = "Thanks for your review!") }
                    loadDriverSubData(forceRefresh = true)
                    onDone()
                }
                is ApiResult.Error -> {
                    _uiState.update { it.copy(isFormSubmitting = false, banner = result.message) }
                }
            }
        }
    }

    /**
     * No submitting flag is set here. The banner is set right after the host reload is launched,
     * so it can appear before the refreshed list does.
     */
    fun toggleHostChargerAvailability(charger: Charger, available: Boolean) {
        viewModelScope.launch {
            val request = PatchChargerRequest(isAvailable = available)
            when (val result = repository.updateMyCharger(charger.id, request)) {
                is ApiResult.Success -> {
                    loadHostData(forceRefresh = true)
                    _uiState.update { it.copy(banner = if (available) "Marked as Free now" else "Marked as In use") }
                }
                is ApiResult.Error -> {
                    _uiState.update { it.copy(banner = result.message) }
                }
            }
        }
    }

    /**
     * Same flow as the availability toggle, but it patches only isPaused.
     */
    fun toggleHostChargerPaused(charger: Charger, paused: Boolean) {
        viewModelScope.launch {
            val request = PatchChargerRequest(paused = paused)
            when (val result = repository.updateMyCharger(charger.id, request)) {
                is ApiResult.Success -> {
                    loadHostData(forceRefresh = true)
                    _uiState.update { it.copy(banner = if (paused) "Listing paused" else "Listing resumed") }
                }
                is ApiResult.Error -> {
                    _uiState.update { it.copy(banner = result.message) }
                }
            }
        }
    }

    /**
     * Errors go to hostFormError and hostFieldErrors instead of the banner, so the charger
     * form can show them inline. Both are cleared at the start of each attempt.
     */
    fun editHostCharger(chargerId: String, request: PatchChargerRequest, onDone: () -> Unit) {
        viewModelScope.launch {
            _uiState.update { it.copy(isFormSubmitting = true, hostFormError = null, hostFieldErrors = emptyMap()) }
            when (val res = repository.updateMyCharger(chargerId, request)) {
                is ApiResult.Success -> {
                    _uiState.update { it.copy(isFormSubmitting = false, banner = "Charger updated") }
                    loadHostData(forceRefresh = true)
                    onDone()
                }
                is ApiResult.Error -> {
                    _uiState.update { it.copy(isFormSubmitting = false, hostFormError = res.message, hostFieldErrors = res.fieldErrors) }
                }
            }
        }
    }

    /**
     * On success the profile is reloaded as well as the host lists. loadAccountData checks the
     * fresh profile's isHost flag to decide whether it also loads host data.
     */
    fun createHostCharger(request: CreateChargerRequest, onDone: () -> Unit) {
        viewModelScope.launch {
            _uiState.update { it.copy(isFormSubmitting = true, hostFormError = null, hostFieldErrors = emptyMap()) }
            when (val res = repository.createMyCharger(request)) {
                is ApiResult.Success -> {
                    _uiState.update { it.copy(isFormSubmitting = false, banner = "Charger submitted! Waiting for approval.") }
                    loadAccountData(forceRefresh = true)
                    loadHostData(forceRefresh = true)
                    onDone()
                }
                is ApiResult.Error -> {
                    _uiState.update { it.copy(isFormSubmitting = false, hostFormError = res.message, hostFieldErrors = res.fieldErrors) }
                }
            }
        }
    }

    /**
     * Errors are shown as a banner. On success the host lists, including hostReviews, are refetched.
     */
    fun replyToHostReview(reviewId: String, reply: String, onDone: () -> Unit) {
        viewModelScope.launch {
            _uiState.update { it.copy(isFormSubmitting = true) }
            when (val res = repository.replyToReview(reviewId, reply)) {
                is ApiResult.Success -> {
                    _uiState.update { it.copy(isFormSubmitting = false, banner = "Reply posted") }
                    loadHostData(forceRefresh = true)
                    onDone()
                }
                is ApiResult.Error -> {
                    _uiState.update { it.copy(isFormSubmitting = false, banner = res.message) }
                }
            }
        }
    }

    /**
     * Lets the charger form discard errors from the last submit, for example when it is reopened.
     */
    fun clearHostFormErrors() {
        _uiState.update { it.copy(hostFormError = null, hostFieldErrors = emptyMap()) }
    }

    /**
     * A banner is a one-shot message. Clearing it after display stops it from showing again, and a
     * new banner set before this call replaces the unconsumed one.
     */
    fun consumeBanner() {
        _uiState.update { it.copy(banner = null) }
    }
}
