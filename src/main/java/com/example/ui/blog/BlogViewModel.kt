/*
 * Drives the blog list and article detail screens by calling the repository and publishing
 * immutable state snapshots through two StateFlows. Search edits, category picks and
 * pull-to-refresh all lead into loadArticles, which fetches up to 40 articles from offset 0 and
 * merges the result into the list state. loadArticle fills the separate detail state for one slug.
 * The first list load starts during construction.
 */
package com.example.ui.blog

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.example.data.remote.ApiResult
import com.example.data.repository.PakEvRepository

import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

class BlogViewModel(
    private val repository: PakEvRepository,
) : ViewModel() {
    private val _uiState = MutableStateFlow(BlogUiState())
    val uiState: StateFlow<BlogUiState> = _uiState.asStateFlow()

    private val _detailState = MutableStateFlow(BlogDetailUiState())
    val detailState: StateFlow<BlogDetailUiState> = _detailState.asStateFlow()

    /**
     * Pending debounced search, replaced on every keystroke so that only the last edit within 350
     * ms triggers a load.
     */
    private var searchJob: Job? = null

    /** The running list load; a newer loadArticles cancels it, so the list answers the query shown. */
    private var loadJob: Job? = null

    init {
        loadArticles()
    }

    fun onSearchChange(q: String) {
        _uiState.update { it.copy(searchQuery = q) }

        // Cancelling stops a pending delay; a fetch already launched is cancelled by the next
        // loadArticles.
        searchJob?.cancel()
        searchJob = viewModelScope.launch {
            // Debounce input
            delay(350)
            loadArticles()
        }
    }

    fun selectCategory(category: String) {
        // Loads immediately with no debounce, using the category just written to state.
        _uiState.update { it.copy(selectedCategory = category) }
        loadArticles()
    }

    fun refresh() {
        loadArticles(forceRefresh = true, isPullRefresh = true)
    }

    fun loadArticles(forceRefresh: Boolean = false, isPullRefresh: Boolean = false) {
        // Snapshot taken before launching, so both the request and the category rule below use the
        // query and category as of this call.
        val s = _uiState.value
        loadJob?.cancel()
        loadJob = viewModelScope.launch {
            // The spinner shows only on a load with no articles yet. Pull refresh uses
            // isRefreshing instead, so an existing list stays visible.
            _uiState.update {
                it.copy(
                    isLoading = if (isPullRefresh) false else it.articles.isEmpty(),
                    isRefreshing = isPullRefresh,
                    errorMessage = null,
                )
            }

            when (
                val r = repository.getBlog(
                    q = s.searchQuery,
                    category = s.selectedCategory,
                    limit = 40,
                    offset = 0,
                    forceRefresh = forceRefresh,
                )
            ) {
                is ApiResult.Success -> {
                    // Builds choices from the fetched articles and skips blank categories, so EV,
                    // blank, EV, Charging gives All, EV, Charging.
                    val fetchedCategories = (listOf("All") + r.data.data.mapNotNull { it.category.takeIf { c -> c.isNotBlank() } }).distinct()
                    
                    // While a specific category is selected and choices already exist, the old
                    // list is kept, because filtered results would shrink it to that one category.
                    _uiState.update { current ->
                        current.copy(
                            isLoading = false,
                            isRefreshing = false,
                            articles = r.data.data,
                            categories = if (s.categories.size > 1 && s.selectedCategory != "All") s.categories else fetchedCategories,
                            errorMessage = null,
                            isOffline = r.fromOfflineCache,
                        )
                    }
                }
                is ApiResult.Error -> {
                    // Keeps the current articles on failure and shows the message only when there
                    // is nothing to display.
                    _uiState.update { current ->
                        current.copy(
                            isLoading = false,
                            isRefreshing = false,
                            isOffline = r.isOffline,
                            errorMessage = if (current.articles.isEmpty()) r.message else null,
                        )
                    }
                }
            }
        }
    }

    fun loadArticle(slug: String) {
        viewModelScope.launch {
            // Replaces the whole detail state, so the previously shown article is cleared while
            // the new slug loads.
            _detailState.value = BlogDetailUiState(isLoading = true)
            when (val r = repository.getBlogDetail(slug)) {
                is ApiResult.Success -> {
                    _detailState.value = BlogDetailUiState(
                        article = r.data,
                        isLoading = false,
                        isOffline = r.fromOfflineCache,
                    )
                }
                is ApiResult.Error -> {
                    _detailState.value = BlogDetailUiState(
                        isLoading = false,
                        isOffline = r.isOffline,
                        errorMessage = r.message,
                    )
                }
            }
        }
    }
}
