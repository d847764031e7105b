/*
 * Checks ApiClient's fallback to the built-in address, its JSON field rule, and that account calls
 * fail with no HTTP code when the stored token is blank.
 */
package com.galnetra.vpn

import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ApiClientRulesTest : AppTest() {
    @Test
    fun addressAndFieldRules() {
        val api = ApiClient(context)
        store.setApiBase("  ")
        assertEquals(api.builtinBase(), api.apiBase())
        // optStringOrNull must treat a JSON null, the text null, blank text and an absent key
        // alike, as null.
        val json = JSONObject("""{"a": null, "b": "null", "c": " ", "d": "x"}""")
        assertEquals(listOf(null, null, null, null, "x"), listOf("a", "b", "c", "missing", "d").map(json::optStringOrNull))
    }

    @Test
    fun accountCallsNeedLogin() = runBlocking {
        val api = ApiClient(context)
        store.accessToken = " "
        assertFalse(store.isLoggedIn())
        val loggedOut = runCatching { api.subscription() }.exceptionOrNull() as ApiException
        assertEquals("Требуется вход в аккаунт", loggedOut.message)
        // A null code marks the refusal as local: no HTTP response produced it.
        assertNull(loggedOut.code)
    }
}
