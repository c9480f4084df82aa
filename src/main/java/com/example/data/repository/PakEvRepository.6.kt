/*
 * Runs account operations (sign-up, login, logout and loading the current profile) through the API
 * client and keeps the token store in step. Each call goes through the client's mutation or cached
 * GET helper. A success payload is then unwrapped and decoded into a model. A payload that fails
 * to decode becomes an ApiResult.Error with a fixed message, while error results pass through
 * unchanged. Successful sign-up and login save the session, and logout clears it together with the
 * client's memory cache.
 */
package com.example.data.repository

import com.example.data.local.TokenStore
import com.example.data.model.AuthData
import com.example.data.model.LoginRequest
import com.example.data.model.SignUpRequest
import com.example.data.model.UserProfile
import com.example.data.remote.ApiResult
import com.example.data.remote.PakEvApiClient

class PakEvRepository internal constructor(
    private val api: PakEvApiClient,
    private val tokenStore: TokenStore
) {
    suspend fun signUp(name: String, email: String, phone: String, password: String, ref: String?): ApiResult<AuthData> {
        val result = api.executeMutation {
            api.service.signUp(
                SignUpRequest(
                    name = name.trim(),
                    email = email.trim(),
                    phone = phone.trim(),
                    password = password,
                    referralCode = ref?.trim()?.takeIf { it.isNotEmpty() }
                )
            )
        }
        return when (result) {
            is ApiResult.Success -> {
                // Any exception from unwrapping or decoding becomes null here, so a malformed
                // success payload yields an Error instead of throwing.
                val authData = runCatching {
                    api.json.decodeFromJsonElement(AuthData.serializer(), api.unwrapData(result.data))
                }.getOrNull()
                if (authData != null) {
                    tokenStore.saveSession(authData.token, authData.expiresAt, authData.userId)
                    // The pending invite code is consumed only after a decoded sign-up has saved
                    // its session.
                    tokenStore.consumePendingInviteCode()
                    ApiResult.Success(authData)
                } else {
                    ApiResult.Error("Unexpected response during sign up.")
                }
            }
            is ApiResult.Error -> result
        }
    }

    suspend fun login(email: String, password: String): ApiResult<AuthData> {
        val result = api.executeMutation {
            api.service.login(LoginRequest(email = email.trim(), password = password))
        }
        return when (result) {
            is ApiResult.Success -> {
                val authData = runCatching {
                    api.json.decodeFromJsonElement(AuthData.serializer(), api.unwrapData(result.data))
                }.getOrNull()
                if (authData != null) {
                    tokenStore.saveSession(authData.token, authData.expiresAt, authData.userId)
                    ApiResult.Success(authData)
                } else {
                    ApiResult.Error("Unexpected response during sign in.")
                }
            }
            is ApiResult.Error -> result
        }
    }

    // The local session is cleared even when the server call fails.
    suspend fun logout() {
        // A failing server logout is swallowed so the local cleanup below always runs.
        runCatching { api.service.logout() }
        tokenStore.clearSession()
        // The cache is dropped after the session, so cached GET results such as the "me" entry are
        // not reused afterwards.
        api.clearMemoryCache()
    }

    suspend fun getMe(forceRefresh: Boolean = false): ApiResult<UserProfile> {
        val result = api.executeGet("me", forceRefresh) { api.service.getMe() }
        return when (result) {
            is ApiResult.Success -> {
                val profile = runCatching {
                    api.json.decodeFromJsonElement(UserProfile.serializer(), api.unwrapData(result.data))
                }.getOrNull()
                // A profile that cannot be decoded is reported as an Error rather than as an empty
                // success.
                if (profile != null) ApiResult.Success(profile) else ApiResult.Error("Could not load profile.")
            }
            is ApiResult.Error -> result
        }
    }

}
