/*
 * Requests a checkout for the chosen plan, shows the server's message, opens any payment link
 * outside the app and reloads the subscription state.
 */
package com.galnetra.vpn

import android.content.Context

import androidx.compose.runtime.MutableState

private suspend fun checkoutPlan(
    api: ApiClient,
    plan: Plan,
    busy: MutableState<Boolean>,
    error: MutableState<String?>,
    message: MutableState<String?>,
    context: Context,
    subscription: MutableState<SubscriptionState>,
) {
    busy.value = true
    error.value = null
    message.value = null
    try {
        val checkout = api.checkout(plan.code)
        message.value = checkout.message
        // When there is no payment URL, nothing is opened, but the subscription is still reloaded.
        checkout.paymentUrl?.let { openExternal(context, it) }
        reloadSubscription(api, subscription)
    } catch (e: Exception) {
        error.value = e.message
    } finally {
        busy.value = false
    }
}
