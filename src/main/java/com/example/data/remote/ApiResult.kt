/*
 * Wraps a remote call's outcome as either typed data or an error with status details.
 */
package com.example.data.remote

sealed class ApiResult<out T> {
    data class Success<T>(
        val data: T,
        val fromOfflineCache: Boolean = false
    ) : ApiResult<T>()

    /**
     * Extends ApiResult<Nothing>, so one Error value fits any ApiResult<T> through the covariant
     * out T.
     */
    data class Error(
        val message: String,
        val statusCode: Int = 0,
        val fieldErrors: Map<String, List<String>> = emptyMap(),
        val isOffline: Boolean = false
    ) : ApiResult<Nothing>()
}
