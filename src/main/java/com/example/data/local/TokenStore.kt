/*
 * Keeps the session token, expiry and user id in encrypted SharedPreferences and mirrors the token
 * into a StateFlow so observers see sign-in and sign-out as they happen. A pending invite code is
 * held only in memory and is lost when the object is discarded. The order of property
 * initialization matters: prefs must be opened before the token flow is seeded from it.
 */
package com.example.data.local

import android.content.Context
import android.content.SharedPreferences
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Encrypted on-device storage for the auth session token.
 */
class TokenStore(context: Context) {
    private val prefs: SharedPreferences = createEncryptedPrefs(context)

    /**
     * Seeded once from disk; after that it changes only through saveSession and clearSession.
     */
    private val _tokenFlow = MutableStateFlow<String?>(prefs.getString(KEY_TOKEN, null))

    val tokenFlow: StateFlow<String?> = _tokenFlow.asStateFlow()

    private val _pendingInviteCode = MutableStateFlow<String?>(null)
    val pendingInviteCode = _pendingInviteCode.asStateFlow()

    /**
     * Reads the flow, not prefs, so it reflects the latest saveSession immediately, even before
     * apply finishes writing.
     */
    fun getToken(): String? = _tokenFlow.value

    fun getUserId(): String? = prefs.getString(KEY_USER_ID, null)

    /**
     * apply writes asynchronously; a null expiresAt or userId removes that key, because putString
     * with null acts as a remove.
     */
    fun saveSession(token: String, expiresAt: String?, userId: String?) {
        prefs.edit()
            .putString(KEY_TOKEN, token)
            .putString(KEY_EXPIRES_AT, expiresAt)
            .putString(KEY_USER_ID, userId)
            .apply()
        _tokenFlow.value = token
    }

    fun clearSession() {
        prefs.edit()
            .remove(KEY_TOKEN)
            .remove(KEY_EXPIRES_AT)
            .remove(KEY_USER_ID)
            .apply()
        _tokenFlow.value = null
    }

    fun setPendingInviteCode(code: String?) {
        // Null or blank input is ignored, so this cannot clear the code; for example "  AB12 " is
        // stored as "AB12".
        if (!code.isNullOrBlank()) {
            _pendingInviteCode.value = code.trim()
        }
    }

    /**
     * The only way to reset the code to null.
     */
    fun consumePendingInviteCode() {
        _pendingInviteCode.value = null
    }

    private fun createEncryptedPrefs(context: Context): SharedPreferences {
        return try {
            buildEncryptedPrefs(context)
        } catch (e: Exception) {
            // Encrypted prefs could not be opened: delete the file and rebuild,
            // falling back to plain prefs if that fails too.
            runCatching {
                // Deleting the file also discards any stored session, so the user starts signed
                // out.
                context.deleteSharedPreferences(FILE_NAME)
                buildEncryptedPrefs(context)
            }.getOrElse {
                // The fallback file has a different name and is not encrypted.
                context.getSharedPreferences("${FILE_NAME}_fallback", Context.MODE_PRIVATE)
            }
        }
    }

    private fun buildEncryptedPrefs(context: Context): SharedPreferences {
        // The master key uses the AES256_GCM scheme and is held by the Android Keystore.
        val masterKey = MasterKey.Builder(context)
            .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
            .build()
        return EncryptedSharedPreferences.create(
            context,
            FILE_NAME,
            masterKey,
            EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
            EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
        )
    }

    companion object {
        private const val FILE_NAME = "pakev_secure_auth"
        private const val KEY_TOKEN = "auth_token"
        private const val KEY_EXPIRES_AT = "expires_at"
        private const val KEY_USER_ID = "user_id"
    }
}
