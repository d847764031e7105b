/*
 * Performs one login or registration call, chosen by registerMode, and mirrors its progress and
 * failure into the Compose states the caller passes in.
 */
package com.galnetra.vpn

import androidx.compose.runtime.MutableState

internal suspend fun loginOrRegister(
    api: ApiClient,
    onLoggedIn: () -> Unit,
    busy: MutableState<Boolean>,
    error: MutableState<String?>,
    registerMode: MutableState<Boolean>,
    email: MutableState<String>,
    password: MutableState<String>
) {
    busy.value = true
    error.value = null
    try {
        if (registerMode.value) api.register(email.value, password.value)
        else api.login(email.value, password.value)
        // onLoggedIn runs only after the call returns normally, and an exception from it is also
        // shown as error.
        onLoggedIn()
    } catch (e: Exception) {
        error.value = e.message ?: "Не удалось выполнить вход"
    } finally {
        busy.value = false
    }
}
