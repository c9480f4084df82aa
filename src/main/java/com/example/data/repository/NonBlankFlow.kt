/*
 * Turns a stream of optional strings into a stream of has-text flags.
 */
package com.example.data.repository

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

private class NonBlankFlow(
    private val upstream: Flow<String?>,
) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        // Null, empty and whitespace-only values all emit false.
        upstream.collect { collector.emit(!it.isNullOrBlank()) }
    }
}
