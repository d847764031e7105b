/*
 * Wraps the backend REST API for the app: server health, sign-in, subscription actions, plan list
 * and checkout. Every request goes through execute, which builds the URL from apiBase(), adds the
 * bearer token from the store when auth is true, and runs a blocking OkHttp call. Non-2xx replies
 * and network exceptions both become ApiException with a message the user can read. register or
 * login must succeed first, because they save the access token that the authenticated calls read.
 * The public suspend methods move this blocking work onto Dispatchers.IO.
 */
package com.galnetra.vpn

import android.content.Context
import java.net.ConnectException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.util.concurrent.TimeUnit
import javax.net.ssl.SSLException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

/** Встроенный базовый URL backend, используется, если свой адрес не задан. */
private const val DEFAULT_API_BASE = "https://backend.example/api"

/** Строковое поле JSON или null, если его нет, оно пустое или равно "null". */
fun JSONObject.optStringOrNull(key: String): String? {
    // isNull is true both for a missing key and for a JSON null, so either case returns null
    // before optString would turn it into text.
    if (isNull(key)) return null
    return optString(key).takeIf { it.isNotBlank() && it != "null" }
}

/** Тонкий клиент REST API backend. */
class ApiClient(private val context: Context) {

    /**
     * Holds the tokens, email and custom base URL; the auth methods write it, and apiBase and
     * execute read it on every call.
     */
    private val store = TokenStore(context)

    /**
     * A connect or read timeout throws SocketTimeoutException, which describeNetworkFailure turns
     * into a "did not answer in time" message.
     */
    private val http = OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(20, TimeUnit.SECONDS)
        .build()

    private val jsonMedia = "application/json; charset=utf-8".toMediaType()

    val tokenStore: TokenStore get() = store
    /** Базовый URL backend; если свой не задан или пуст — встроенный. */
    fun apiBase(): String = store.getApiBase()?.takeIf { it.isNotBlank() } ?: DEFAULT_API_BASE

    fun builtinBase(): String = DEFAULT_API_BASE

    fun normalizeBase(input: String): String {
        var b = input.trim().trimEnd('/')
        if (b.isEmpty()) return b
        if (!b.startsWith("http://") && !b.startsWith("https://")) b = "https://$b"
        return b
    }

    /**
     * Returns the "version" field, or "ok" when the server answers without one.
     */
    suspend fun health(): String = withContext(Dispatchers.IO) {
        val json = requestJson("GET", "/health", null, auth = false)
        json.optString("version").ifBlank { "ok" }
    }

    /** "Сервер отвечает", если /health ответил, иначе текст ошибки. */
    suspend fun checkServer(): String =
        try { health(); "Сервер отвечает" } catch (e: Exception) { e.message ?: "Сервер недоступен" }

    // ---------- auth ----------

    suspend fun register(email: String, password: String) = authenticate("/auth/register", email, password, acceptTerms = true)
    suspend fun login(email: String, password: String) = authenticate("/auth/login", email, password, acceptTerms = false)

    /**
     * Only register sends accept_terms. getString throws if access_token is missing, which happens
     * before the store is written, so the old session is kept. A missing refresh_token is saved as
     * an empty string.
     */
    private suspend fun authenticate(path: String, email: String, password: String, acceptTerms: Boolean) {
        val body = JSONObject().put("email", email.trim()).put("password", password)
        if (acceptTerms) body.put("accept_terms", true)
        val json = withContext(Dispatchers.IO) { requestJson("POST", path, body, auth = false) }
        store.accessToken = json.getString("access_token")
        store.refreshToken = json.optString("refresh_token")
        store.email = email.trim()
    }

    fun logout() {
        store.clear()
    }

    // ---------- subscription ----------

    suspend fun subscription(): SubscriptionState = withContext(Dispatchers.IO) {
        val json = requestJson("GET", "/account/subscription", null, auth = true)
        parseSubscription(json)
    }

    /**
     * Sends an empty JSON object as the body; parseSubscription fills in defaults for any field
     * the reply leaves out.
     */
    suspend fun startTrial(): SubscriptionState = withContext(Dispatchers.IO) {
        val json = requestJson("POST", "/account/trial", JSONObject(), auth = true)
        parseSubscription(json)
    }

    suspend fun rotateKey(): SubscriptionState = withContext(Dispatchers.IO) {
        val json = requestJson("POST", "/account/subscription/rotate", JSONObject(), auth = true)
        parseSubscription(json)
    }

    // ---------- plans ----------

    suspend fun plans(): List<Plan> = withContext(Dispatchers.IO) {
        // Calls execute directly because the reply is a JSON array, not an object. Entries that
        // are not objects are skipped. Missing numbers become 0 and a missing currency becomes
        // "USD".
        val body = execute("GET", "/plans", null, auth = false)
        val arr = JSONArray(body)
        val out = ArrayList<Plan>()
        for (i in 0 until arr.length()) {
            val obj = arr.optJSONObject(i) ?: continue
            out.add(
                Plan(
                    code = obj.optString("code"),
                    name = obj.optString("name"),
                    priceCents = obj.optInt("price_cents"),
                    currency = obj.optString("currency", "USD"),
                    durationDays = obj.optInt("duration_days"),
                    trafficGb = obj.optInt("traffic_gb"),
                    deviceLimit = obj.optInt("device_limit"),
                )
            )
        }
        out
    }

    suspend fun checkout(planCode: String): CheckoutResult = withContext(Dispatchers.IO) {
        val body = JSONObject().put("plan_code", planCode)
        val json = requestJson("POST", "/billing/checkout", body, auth = true)
        // A blank payment_url or the literal "null" gives null. If message is blank, the text uses
        // order_id, which reads 0 when absent.
        val payUrl = json.optString("payment_url").takeIf { it.isNotBlank() && it != "null" }
        CheckoutResult(
            paymentUrl = payUrl,
            message = json.optString("message").ifBlank {
                "Заказ №${json.optInt("order_id")} создан и ожидает оплаты."
            },
        )
    }

    // ---------- transport ----------

    private fun requestJson(method: String, path: String, body: JSONObject?, auth: Boolean): JSONObject {
        val text = execute(method, path, body, auth)
        // An empty reply body becomes an empty object, so the callers' opt defaults apply.
        return if (text.isBlank()) JSONObject() else JSONObject(text)
    }

    private fun execute(method: String, path: String, body: JSONObject?, auth: Boolean): String {
        // OkHttp rejects a POST with no body, so a POST without a body gets "{}"; a GET gets no
        // body.
        val reqBody = when {
            body != null -> body.toString().toRequestBody(jsonMedia)
            method == "POST" -> "{}".toRequestBody(jsonMedia)
            else -> null
        }
        val builder = Request.Builder()
            .url("${apiBase()}$path")
            .method(method, reqBody)
        if (auth) {
            val token = store.accessToken
            // Fails before any network traffic. This ApiException carries no status code.
            if (token.isNullOrBlank()) throw ApiException("Требуется вход в аккаунт")
            builder.header("Authorization", "Bearer $token")
        }
        // Only exceptions thrown by the call itself are mapped here; the earlier token check is
        // not.
        val response = try {
            http.newCall(builder.build()).execute()
        } catch (e: Exception) {
            throw describeNetworkFailure(e)
        }
        // use closes the response even when an ApiException is thrown inside the block.
        response.use { resp ->
            val text = resp.body?.string() ?: ""
            if (!resp.isSuccessful) {
                // сервер кладёт текст ошибки в поле "detail"
                val detail = runCatching { JSONObject(text).optString("detail") }.getOrNull()
                    ?.takeIf { it.isNotBlank() && it != "null" }
                    ?: when (resp.code) {
                        401 -> "Сессия истекла, войдите заново"
                        429 -> "Слишком много попыток, подождите"
                        else -> "Ошибка сервера (${resp.code})"
                    }
                throw ApiException(detail, resp.code)
            }
            return text
        }
    }

    private fun describeNetworkFailure(e: Exception): ApiException {
        // Names the server in the message. If reading the store throws, the built-in URL is shown
        // instead.
        val base = runCatching { apiBase() }.getOrDefault(DEFAULT_API_BASE)
        val message = when (e) {
            is UnknownHostException ->
                "Не удалось найти сервер $base. Проверьте адрес сервера и интернет."
            is SocketTimeoutException ->
                "Сервер $base не ответил вовремя. Проверьте адрес и что сервер запущен."
            is ConnectException ->
                "Сервер $base недоступен. Проверьте адрес и что сервер запущен."
            is SSLException ->
                "Ошибка защищённого соединения с $base. Для http-адреса нужна debug-сборка."
            else -> e.message ?: "Сетевая ошибка"
        }
        return ApiException(message)
    }

    /**
     * Any field missing from the reply gets a default: status "none", numbers 0, and the plan code
     * and URL null.
     */
    private fun parseSubscription(json: JSONObject): SubscriptionState =
        SubscriptionState(
            status = json.optString("status", "none"),
            planCode = json.optStringOrNull("plan_code"),
            daysLeft = json.optInt("days_left", 0),
            trafficUsedBytes = json.optLong("traffic_used_bytes", 0),
            trafficLimitBytes = json.optLong("traffic_limit_bytes", 0),
            devicesLimit = json.optInt("devices_limit", 0),
            subscriptionUrl = json.optStringOrNull("subscription_url"),
        )
}
