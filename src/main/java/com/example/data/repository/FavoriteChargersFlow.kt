/*
 * Turns each emitted list of stored favorite rows into decoded chargers, decoding the whole list
 * again every time the upstream emits.
 */
package com.example.data.repository

import com.example.data.local.FavoriteChargerEntity
import com.example.data.model.Charger
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

private class FavoriteChargersFlow(
    private val upstream: Flow<List<FavoriteChargerEntity>>,
    private val repository: PakEvRepository,
) : Flow<List<Charger>> {
    override suspend fun collect(collector: FlowCollector<List<Charger>>) {
        upstream.collect { entities ->
            // Entries whose stored payload can't be decoded are skipped.
            collector.emit(entities.mapNotNull { entity ->
                runCatching { repository.api.json.decodeFromString(Charger.serializer(), entity.jsonPayload) }.getOrNull()
            })
        }
    }
}
