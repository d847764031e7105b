/*
 * Serves an in-memory REST API for the tests on the loopback interface. Every request goes through
 * handle, which calls route and sends back a JSON body. A Refused becomes its own code and detail,
 * and any other failure becomes 400. A session maps a random access token to an account. start
 * must run before the app's first request.
 */
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import org.json.JSONArray
import org.json.JSONObject

/**
 * Stand-in for the app's backend: the REST API that ApiClient calls, with accounts, tokens,
 * subscriptions and orders kept in memory. It listens on 127.0.0.1 only. Billing is not rebuilt:
 * a checkout makes an order that stays unpaid. A refused request answers with an HTTP error and
 * a JSON "detail" text.
 */
class Backend(port: Int = 0) {
    private class Refused(val code: Int, val detail: String) : Exception(detail)

    private class Plan(val code: String, val name: String, val priceCents: Int, val days: Int, val trafficGb: Int, val devices: Int)

    private class Subscription(val status: String, val planCode: String, val until: Long, val trafficGb: Int, val devices: Int, var token: String)

    private class Account(val email: String, val password: String) {
        var subscription: Subscription? = null
        var trialUsed = false
    }

    private val plans = listOf(
        Plan("month", "Месяц", 29900, 30, 100, 3),
        Plan("year", "Год", 249900, 365, 1500, 5),
    )
    private val accounts = ConcurrentHashMap<String, Account>()
    private val sessions = ConcurrentHashMap<String, Account>()
    private val orderIds = AtomicInteger()

    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0).apply {
        createContext("/") { exchange -> handle(exchange) }
    }

    val origin: String get() = "http://127.0.0.1:${server.address.port}"

    /** The address that the app's server setting takes. */
    val apiBase: String get() = "$origin/api"

    fun start() = apply { server.start() }

    fun stop() = server.stop(0)

    private fun handle(exchange: HttpExchange) {
        val (code, body) = try {
            200 to route(exchange)
        } catch (e: Refused) {
            e.code to JSONObject().put("detail", e.detail)
        } catch (e: Exception) {
            400 to JSONObject().put("detail", "Неверный запрос")
        }
        val bytes = body.toString().toByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
        exchange.sendResponseHeaders(code, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    private fun route(exchange: HttpExchange): Any {
        val text = exchange.requestBody.readBytes().decodeToString()
        val body = if (text.isBlank()) JSONObject() else JSONObject(text)
        return when ("${exchange.requestMethod} ${exchange.requestURI.path}") {
            "GET /api/health" -> JSONObject().put("version", "1.0")
            "POST /api/auth/register" -> register(body)
            "POST /api/auth/login" -> login(body)
            "GET /api/account/subscription" -> describe(account(exchange).subscription)
            "POST /api/account/trial" -> startTrial(account(exchange))
            "POST /api/account/subscription/rotate" -> rotate(account(exchange))
            "GET /api/plans" -> JSONArray(plans.map(::describe))
            "POST /api/billing/checkout" -> { account(exchange); checkout(body) }
            else -> throw Refused(404, "Не найдено")
        }
    }

    private fun register(body: JSONObject): JSONObject {
        val email = body.getString("email").trim().lowercase()
        if (!body.optBoolean("accept_terms")) throw Refused(422, "Нужно принять условия")
        if (accounts.putIfAbsent(email, Account(email, body.getString("password"))) != null) {
            throw Refused(409, "Этот email уже зарегистрирован")
        }
        return session(accounts.getValue(email))
    }

    private fun login(body: JSONObject): JSONObject {
        val account = accounts[body.getString("email").trim().lowercase()]
        if (account == null || account.password != body.getString("password")) {
            throw Refused(401, "Неверный email или пароль")
        }
        return session(account)
    }

    private fun session(account: Account): JSONObject {
        val access = UUID.randomUUID().toString()
        sessions[access] = account
        return JSONObject().put("access_token", access).put("refresh_token", UUID.randomUUID().toString())
    }

    private fun account(exchange: HttpExchange): Account {
        val token = exchange.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")
        return token?.let { sessions[it] } ?: throw Refused(401, "Требуется вход")
    }

    private fun startTrial(account: Account): JSONObject = synchronized(account) {
        if (account.trialUsed) throw Refused(409, "Пробный период уже использован")
        account.trialUsed = true
        val until = System.currentTimeMillis() + TimeUnit.DAYS.toMillis(3)
        account.subscription = Subscription("trial", "trial", until, 5, 1, UUID.randomUUID().toString())
        describe(account.subscription)
    }

    private fun rotate(account: Account): JSONObject = synchronized(account) {
        val sub = account.subscription?.takeIf { it.until > System.currentTimeMillis() }
            ?: throw Refused(404, "Нет активной подписки")
        sub.token = UUID.randomUUID().toString()
        describe(sub)
    }

    private fun checkout(body: JSONObject): JSONObject {
        if (plans.none { it.code == body.optString("plan_code") }) throw Refused(404, "Тариф не найден")
        val orderId = orderIds.incrementAndGet()
        return JSONObject().put("order_id", orderId).put("payment_url", "$origin/pay/$orderId")
    }

    private fun describe(sub: Subscription?): JSONObject {
        if (sub == null) return JSONObject().put("status", "none")
        val left = sub.until - System.currentTimeMillis()
        return JSONObject()
            .put("status", if (left > 0) sub.status else "expired")
            .put("plan_code", sub.planCode)
            .put("days_left", if (left > 0) (left + DAY - 1) / DAY else 0)
            .put("traffic_used_bytes", 0)
            .put("traffic_limit_bytes", sub.trafficGb * GB)
            .put("devices_limit", sub.devices)
            .put("subscription_url", "$origin/sub/${sub.token}")
    }

    private fun describe(plan: Plan) = JSONObject()
        .put("code", plan.code).put("name", plan.name).put("price_cents", plan.priceCents)
        .put("currency", "RUB").put("duration_days", plan.days)
        .put("traffic_gb", plan.trafficGb).put("device_limit", plan.devices)

    companion object {
        private val DAY = TimeUnit.DAYS.toMillis(1)
        private const val GB = 1024L * 1024 * 1024

        /** Starts the stand-in by itself: the port is the first argument, 8000 if none. */
        @JvmStatic
        fun main(args: Array<String>) {
            val backend = Backend(args.firstOrNull()?.toInt() ?: 8000).start()
            println("Backend stand-in: ${backend.apiBase}")
        }
    }
}
