/*
 * Checks both format tests: a base64 body is taken only as base64, a JSON or blank body is
 * refused, and leading spaces do not stop a vless link from matching.
 */
package com.galnetra.vpn

import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class SubscriptionFormatTest {
    @Test
    fun base64AndVlessRules() {
        assertTrue(SubscriptionFormat.looksLikeBase64Subscription("dmxlc3M6Ly9rZXk="))
        assertFalse(SubscriptionFormat.looksLikeBase64Subscription("  {\"outbounds\": []}"))
        assertFalse(SubscriptionFormat.looksLikeBase64Subscription(" \n"))
        assertTrue(SubscriptionFormat.looksLikeVlessLink("  vless://id@host:443?type=tcp"))
        assertFalse(SubscriptionFormat.looksLikeVlessLink("dmxlc3M6Ly9rZXk="))
    }
}
