/*
 * Holds the blog list screen's search, category choices and selection, articles, and loading,
 * offline and error state, starting as loading with only All.
 */
package com.example.ui.blog

import com.example.data.model.BlogSummary

data class BlogUiState(
    val searchQuery: String = "",
    val selectedCategory: String = "All",
    val categories: List<String> = listOf("All"),
    val articles: List<BlogSummary> = emptyList(),
    val isLoading: Boolean = true,
    val isRefreshing: Boolean = false,
    val isOffline: Boolean = false,
    val errorMessage: String? = null,
)
