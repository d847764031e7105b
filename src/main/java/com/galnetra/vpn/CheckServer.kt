/*
 * Normalizes the typed server address, saves it as the API base, then probes health and records
 * whether the server answered in serverOk and serverStatus.
 */
package com.galnetra.vpn

import androidx.compose.runtime.MutableState

private suspend fun checkServer(
    api: ApiClient,
    busy: MutableState<Boolean>,
    serverStatus: MutableState<String?>,
    serverInput: MutableState<String>,
    serverOk: MutableState<Boolean>,
) {
    busy.value = true
    serverStatus.value = null
    try {
        val base = api.normalizeBase(serverInput.value)
        // The base stays stored even if the health call below fails.
        api.tokenStore.setApiBase(base)
        serverInput.value = base
        val version = api.health()
        serverOk.value = true
        serverStatus.value = "Сервер отвечает, версия API $version"
    } catch (error: Exception) {
        serverOk.value = false
        serverStatus.value = error.message ?: "Сервер недоступен"
    } finally {
        busy.value = false
    }
}
