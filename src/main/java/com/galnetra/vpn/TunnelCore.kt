/*
 * Core lifecycle: start takes a config and a TunProvider and returns success, and stop ends it.
 */
package com.galnetra.vpn

/** Граница встраиваемого VPN-ядра. */
interface TunnelCore {
    fun start(config: String, provider: TunProvider): Boolean
    fun stop()
    val unavailableReason: String
}
