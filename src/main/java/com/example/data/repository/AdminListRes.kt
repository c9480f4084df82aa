package com.example.data.repository

import kotlinx.serialization.json.JsonElement
import retrofit2.Response

// Blank filters are sent as absent (null) rather than as empty query values.
internal suspend fun adminListRes(
    repository: PakEvRepository,
    section: String,
    q: String?,
    status: String?,
): Response<JsonElement> = repository.api.service.adminList(section, q.takeUnless { it.isNullOrBlank() }, status.takeUnless { it.isNullOrBlank() })
