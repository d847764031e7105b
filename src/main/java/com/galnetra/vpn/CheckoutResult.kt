package com.galnetra.vpn

/** Итог оформления заказа: страница оплаты, если есть, и текст для пользователя. */
data class CheckoutResult(
    val paymentUrl: String?,
    val message: String
)
