/*
 * Snapshot of a user's subscription status, traffic use, limits and link.
 */
package com.galnetra.vpn

data class SubscriptionState(
    val status: String,
    val planCode: String?,
    val daysLeft: Int,
    val trafficUsedBytes: Long,
    val trafficLimitBytes: Long,
    val devicesLimit: Int,
    val subscriptionUrl: String?
) {
    companion object {
        /**
         * Status "none", with no plan or URL and every number zero.
         */
        val NONE = SubscriptionState("none", null, 0, 0, 0, 0, null)
    }
}
