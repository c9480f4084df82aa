/*
 * Holds the detail screen's single article, loading and offline flags, and error message.
 */
package com.example.ui.blog

import com.example.data.model.BlogDetail

data class BlogDetailUiState(
    val article: BlogDetail? = null,
    val isLoading: Boolean = true,
    val isOffline: Boolean = false,
    val errorMessage: String? = null,
)
