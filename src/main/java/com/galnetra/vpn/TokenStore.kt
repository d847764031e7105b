/*
 * Keeps auth tokens, the account email, an imported key and an optional API base in encrypted
 * shared preferences. Each property reads prefs on every get and writes with apply on set, so
 * nothing is cached in memory.
 */
package com.galnetra.vpn

import android.content.Context
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey

class TokenStore(context: Context) {
    /**
     * Key names are encrypted deterministically with AES256-SIV so lookups by name still work, and
     * values use AES256-GCM under the app's master key.
     */
    private val prefs = EncryptedSharedPreferences.create(
        context,
        PREFS_NAME,
        MasterKey.Builder(context).setKeyScheme(MasterKey.KeyScheme.AES256_GCM).build(),
        EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
        EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
    )

    var accessToken: String?
        get() = prefs.getString(KEY_ACCESS, null)
        set(value) = prefs.edit().putString(KEY_ACCESS, value).apply()

    var refreshToken: String?
        get() = prefs.getString(KEY_REFRESH, null)
        set(value) = prefs.edit().putString(KEY_REFRESH, value).apply()

    var email: String?
        get() = prefs.getString(KEY_EMAIL, null)
        set(value) = prefs.edit().putString(KEY_EMAIL, value).apply()

    /** Импортированный VLESS-ключ. */
    var importedKey: String?
        get() = prefs.getString(KEY_IMPORTED, null)
        set(value) = prefs.edit().putString(KEY_IMPORTED, value).apply()

    /** Пользовательский адрес API; пустое значение читается как null. */
    fun getApiBase(): String? = prefs.getString(KEY_API_BASE, null)?.ifBlank { null }
    /**
     * Input is trimmed before saving, so whitespace-only input reads back as null through
     * getApiBase.
     */
    fun setApiBase(value: String?) = prefs.edit().putString(KEY_API_BASE, value?.trim()).apply()

    /**
     * Only the access token decides this, and a blank token counts as logged out.
     */
    fun isLoggedIn(): Boolean = !accessToken.isNullOrBlank()

    /**
     * Logging out keeps the imported key and API base in place.
     */
    fun clear() {
        prefs.edit()
            .remove(KEY_ACCESS)
            .remove(KEY_REFRESH)
            .remove(KEY_EMAIL)
            .apply()
    }

    private companion object {
        const val PREFS_NAME = "accio_secure"
        const val KEY_ACCESS = "access_token"
        const val KEY_REFRESH = "refresh_token"
        const val KEY_EMAIL = "email"
        const val KEY_IMPORTED = "imported_key"
        const val KEY_API_BASE = "api_base"
    }
}
