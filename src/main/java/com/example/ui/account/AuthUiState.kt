/*
 * Immutable auth form state that defaults to the non-sign-up mode, not submitting and with no
 * errors.
 */
package com.example.ui.account

data class AuthUiState(
    val isSignUpMode: Boolean = false,
    val isLoading: Boolean = false,
    val errorMessage: String? = null,
    val fieldErrors: Map<String, List<String>> = emptyMap(),
)
