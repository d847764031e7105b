/*
 * Starts a trial through the API and refreshes the shared subscription state, reporting the
 * outcome through the busy, error and message states.
 */
package com.galnetra.vpn

import androidx.compose.runtime.MutableState

private suspend fun activateTrial(
    api: ApiClient,
    busy: MutableState<Boolean>,
    error: MutableState<String?>,
    message: MutableState<String?>,
    subscription: MutableState<SubscriptionState>,
) {
    busy.value = true
    error.value = null
    message.value = null
    try {
        api.startTrial()
        // Runs only if startTrial did not throw.
        reloadSubscription(api, subscription)
        message.value = "Пробный доступ активирован."
    } catch (e: Exception) {
        error.value = e.message
    } finally {
        busy.value = false
    }
}
