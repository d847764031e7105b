package com.galnetra.vpn

/** Чистые правила разбора источника подписки. */
object SubscriptionFormat {
    /**
     * Any non-blank text not starting with "{" counts, so JSON input is excluded.
     */
    fun looksLikeBase64Subscription(raw: String): Boolean =
        raw.isNotBlank() && !raw.trimStart().startsWith("{")

    fun looksLikeVlessLink(raw: String): Boolean = raw.trimStart().startsWith("vless://")
}
