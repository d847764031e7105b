package com.galnetra.vpn

/** Заглушка ядра: сообщает, что встроенное ядро не подключено. */
class UnavailableTunnelCore : TunnelCore {
    override val unavailableReason: String =
        "Встроенное ядро не подключено. Установите внешний клиент " +
        "(v2rayNG, sing-box, Hiddify) и откройте ключ в нём."

    /**
     * Always returns false and never touches the config or provider.
     */
    override fun start(config: String, provider: TunProvider): Boolean = false

    override fun stop() = Unit
}
