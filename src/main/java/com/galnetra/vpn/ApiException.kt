package com.galnetra.vpn

/** Ошибка API с текстом для пользователя и HTTP-кодом, если ответ был. */
class ApiException(message: String, val code: Int? = null) : Exception(message)
