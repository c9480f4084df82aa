/*
 * Reduces each emitted list of favorite rows to the set of their ids, so duplicate ids collapse to
 * one.
 */
package com.example.data.repository

import com.example.data.local.FavoriteChargerEntity
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

private class FavoriteIdsFlow(
    private val upstream: Flow<List<FavoriteChargerEntity>>,
) : Flow<Set<String>> {
    override suspend fun collect(collector: FlowCollector<Set<String>>) {
        upstream.collect { items -> collector.emit(items.map { it.id }.toSet()) }
    }
}
