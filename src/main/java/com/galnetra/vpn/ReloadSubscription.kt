/*
 * Writes one fresh server read of the subscription into shared Compose state, as rotateKey does
 * after a rotation.
 */
package com.galnetra.vpn

import androidx.compose.runtime.MutableState

/** Перечитывает подписку с сервера; ошибка уходит вызывающему. */
internal suspend fun reloadSubscription(api: ApiClient, subscription: MutableState<SubscriptionState>) {
    subscription.value = api.subscription()
}
