/*
 * Runs the key-rotation request for a screen and drives its busy, error and message states around
 * it, so that either the success message or the error text is set, never both.
 */
package com.galnetra.vpn

import androidx.compose.runtime.MutableState

private suspend fun rotateKey(
    api: ApiClient,
    busy: MutableState<Boolean>,
    error: MutableState<String?>,
    message: MutableState<String?>,
    subscription: MutableState<SubscriptionState>,
) {
    // Both texts are cleared first, so a failed attempt never leaves the previous success message
    // showing.
    busy.value = true
    error.value = null
    message.value = null
    try {
        api.rotateKey()
        // Reload after rotating so the shown subscription reflects the rotation. A reload failure
        // reports as an error.
        reloadSubscription(api, subscription)
        message.value = "Ключ обновлён."
    } catch (e: Exception) {
        error.value = e.message
    } finally {
        busy.value = false
    }
}
