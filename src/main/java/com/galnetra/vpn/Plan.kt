/*
 * Immutable description of one purchasable plan, with its price kept in integer cents.
 */
package com.galnetra.vpn

data class Plan(
    val code: String,
    val name: String,
    val priceCents: Int,
    val currency: String,
    val durationDays: Int,
    val trafficGb: Int,
    val deviceLimit: Int
)
