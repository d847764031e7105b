/*
 * Addresses, DNS servers, routes and MTU used to open one TUN interface.
 */
package com.galnetra.vpn

data class TunRequest(
    val addresses: List<String>,
    val dnsServers: List<String>,
    val routes: List<String>,
    val mtu: Int
)
