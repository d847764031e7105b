/*
 * Builds the Compose UI for a VPN subscription app. A root composable switches between a sign-in
 * screen and an account screen, based on a login flag held in state. The sign-in screen registers
 * or logs in through ApiClient. It also lets the user probe a custom API base address and save it,
 * putting the previous one back if the probe fails. The account screen loads the subscription and
 * plan list on entry, offers trial, renewal and checkout, and hands links to other apps through
 * view intents. Network actions run in each screen's coroutine scope behind a per-screen busy
 * flag.
 */
package com.galnetra.vpn

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch

/**
 * Hosts the whole app in one activity. A single ApiClient is built in onCreate with the activity
 * as its context and passed to every screen, so a recreated activity gets a fresh client and a
 * fresh login state.
 */
class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val api = ApiClient(this)
        setContent { MaterialTheme { AccioApp(api) } }
    }
}

/** Корневой экран: решает, показать вход или личный кабинет. */
@Composable
fun AccioApp(api: ApiClient) {
    // The stored login flag is read once, when this composable first enters composition. After
    // that only the two callbacks below change it, so a token cleared elsewhere goes unnoticed
    // until this state is recreated.
    val loggedIn = remember { mutableStateOf(api.tokenStore.isLoggedIn()) }
    if (loggedIn.value) {
        HomeScreen(api, onLoggedOut = { loggedIn.value = false })
    } else {
        LoginScreen(api, onLoggedIn = { loggedIn.value = true })
    }
}

/**
 * Sign-in form plus an optional server-address editor, with all state local to this composable.
 * registerMode starts true, so the primary button registers first-time users, and the outlined
 * button below toggles to plain login.
 */
@Composable
private fun LoginScreen(api: ApiClient, onLoggedIn: () -> Unit) {
    val scope = rememberCoroutineScope()
    var email by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    var error by remember { mutableStateOf<String?>(null) }
    var registerMode by remember { mutableStateOf(true) }
    var busy by remember { mutableStateOf(false) }
    var showServer by remember { mutableStateOf(false) }
    // Seeded from the active API base, so the editor opens on whatever address is in effect.
    var serverInput by remember { mutableStateOf(api.apiBase()) }
    var serverStatus by remember { mutableStateOf<String?>(null) }
    var serverOk by remember { mutableStateOf(false) }
    // Remembered once for the help text and the reset button, so it does not follow later changes.
    val builtinBase = remember { api.builtinBase() }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(24.dp),
    ) {
        Spacer(Modifier.height(40.dp))
        Text("Accio VPN", style = MaterialTheme.typography.headlineMedium)
        Text(
            "3 дня и 5 ГБ бесплатно. Карта не нужна.",
            style = MaterialTheme.typography.bodyMedium,
            modifier = Modifier.padding(top = 6.dp),
        )
        Spacer(Modifier.height(28.dp))

        OutlinedTextField(
            value = email,
            onValueChange = { email = it },
            label = { Text("Email") },
            modifier = Modifier.fillMaxWidth(),
            singleLine = true,
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email),
        )
        Spacer(Modifier.height(12.dp))
        OutlinedTextField(
            value = password,
            onValueChange = { password = it },
            label = { Text("Пароль (от 8 символов)") },
            modifier = Modifier.fillMaxWidth(),
            singleLine = true,
            visualTransformation = PasswordVisualTransformation(),
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
        )
        Spacer(Modifier.height(20.dp))

        // Enabled only for a non-blank email and a password of at least 8 characters, matching the
        // label; with 7 characters the button stays disabled.
        Button(
            onClick = {
                scope.launch {
                    // busy disables this button and the server check while the request runs.
                    // Clearing error keeps a stale message from sitting next to a retry.
                    busy = true; error = null
                    try {
                        // The email is trimmed but the password is sent exactly as typed, so
                        // leading or trailing spaces count toward its length.
                        if (registerMode) api.register(email.trim(), password)
                        else api.login(email.trim(), password)
                        // Reached only if register or login returned without throwing. It flips
                        // the flag in AccioApp, which swaps this screen for HomeScreen.
                        onLoggedIn()
                    } catch (e: Exception) {
                        // Only ApiException messages reach the user. Any other exception collapses
                        // to the generic sign-in error text.
                        error = (e as? ApiException)?.message ?: "Ошибка входа"
                    } finally {
                        busy = false
                    }
                }
            },
            enabled = !busy && email.isNotBlank() && password.length >= 8,
            modifier = Modifier.fillMaxWidth(),
        ) {
            if (busy) CircularProgressIndicator(Modifier.height(18.dp)) else
                Text(if (registerMode) "Зарегистрироваться" else "Войти")
        }

        Spacer(Modifier.height(12.dp))
        // Switching modes also clears the error, because a message from the other mode no longer
        // applies.
        OutlinedButton(
            onClick = { registerMode = !registerMode; error = null },
            modifier = Modifier.fillMaxWidth(),
        ) {
            Text(if (registerMode) "У меня уже есть аккаунт" else "Создать новый аккаунт")
        }

        error?.let {
            Spacer(Modifier.height(14.dp))
            Text(it, color = MaterialTheme.colorScheme.error)
        }

        Spacer(Modifier.height(24.dp))
        // Toggling the panel drops the last check result, so a reopened panel starts without an
        // old verdict.
        OutlinedButton(
            onClick = { showServer = !showServer; serverStatus = null },
            modifier = Modifier.fillMaxWidth(),
        ) { Text(if (showServer) "Скрыть настройку сервера" else "Адрес сервера") }

        if (showServer) {
            Spacer(Modifier.height(12.dp))
            Text(
                "Куда обращаться за подпиской. Сервер в локальной сети указывается " +
                    "вместе с суффиксом /api, например http://192.168.1.50:8000/api — " +
                    "компьютер с запущенным сервером и телефон должны быть в одной сети Wi-Fi.\n" +
                    "Встроенный адрес: $builtinBase",
                style = MaterialTheme.typography.bodySmall,
            )
            Spacer(Modifier.height(10.dp))
            OutlinedTextField(
                value = serverInput,
                onValueChange = { serverInput = it; serverStatus = null },
                label = { Text("API сервера") },
                modifier = Modifier.fillMaxWidth(),
                singleLine = true,
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Uri),
            )
            Spacer(Modifier.height(10.dp))
            Button(
                onClick = {
                    scope.launch {
                        busy = true; serverStatus = null
                        // The candidate is stored before the check, so checkServer() probes this
                        // address. On failure the earlier value is put back, and the app keeps its
                        // previous setting.
                        serverInput.trim().trimEnd('/').let { candidate ->
                            val previous = api.tokenStore.getApiBase()
                            api.tokenStore.setApiBase(candidate)
                            serverStatus = api.checkServer()
                            // Success is detected by exact equality with the text checkServer
                            // returns. If that text changes, every check counts as a failure here
                            // and the old address is restored.
                            serverOk = serverStatus == "Сервер отвечает"
                            if (!serverOk) api.tokenStore.setApiBase(previous)
                            else {
                                // Re-read from the client after saving, so the field shows the
                                // address now in use. The candidate was already stripped of
                                // surrounding whitespace and trailing slashes, so an input ending
                                // in "/api/ " is saved ending in "/api".
                                serverInput = api.apiBase()
                                serverStatus = "Готово: сервер $candidate"
                            }
                        }
                        busy = false
                    }
                },
                enabled = !busy && serverInput.isNotBlank(),
                modifier = Modifier.fillMaxWidth(),
            ) { Text("Проверить и сохранить") }
            // Drawn in the primary colour only after a successful check; failures and the reset
            // notice use the error colour.
            serverStatus?.let {
                Spacer(Modifier.height(10.dp))
                Text(
                    it,
                    color = if (serverOk) MaterialTheme.colorScheme.primary
                            else MaterialTheme.colorScheme.error,
                )
            }
            Spacer(Modifier.height(8.dp))
            // Passing null to setApiBase clears the saved address, and the field is set back to
            // the built-in base. serverOk is set false, so the notice appears in the error colour.
            OutlinedButton(
                onClick = {
                    api.tokenStore.setApiBase(null)
                    serverInput = builtinBase
                    serverStatus = "Вернулись к встроенному адресу"
                    serverOk = false
                },
                modifier = Modifier.fillMaxWidth(),
            ) { Text("Сбросить на встроенный") }
        }
    }
}

/**
 * Account screen with a subscription card, plan cards and shared message and error lines. One busy
 * flag covers trial, renewal and payment, so starting any of them disables the others until it
 * finishes.
 */
@Composable
private fun HomeScreen(api: ApiClient, onLoggedOut: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    var sub by remember { mutableStateOf<SubscriptionState?>(null) }
    var plans by remember { mutableStateOf<List<Plan>>(emptyList()) }
    var busy by remember { mutableStateOf(false) }
    var message by remember { mutableStateOf<String?>(null) }
    var error by remember { mutableStateOf<String?>(null) }

    // Failures are swallowed and leave sub null. The card below treats that like having no
    // subscription and offers the trial button.
    suspend fun reload() {
        sub = runCatching { api.subscription() }.getOrNull()
    }

    // Keyed on Unit, so it runs once each time this screen enters composition. A failed plans
    // request yields an empty list, and the tariff section then shows only its heading.
    LaunchedEffect(Unit) {
        reload()
        plans = runCatching { api.plans() }.getOrDefault(emptyList())
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(24.dp),
    ) {
        Text("Личный кабинет", style = MaterialTheme.typography.headlineSmall)
        Text(api.tokenStore.email ?: "", style = MaterialTheme.typography.bodySmall,
            modifier = Modifier.padding(top = 4.dp))
        Spacer(Modifier.height(20.dp))

        // Карточка подписки
        Card(modifier = Modifier.fillMaxWidth()) {
            Column(modifier = Modifier.padding(18.dp)) {
                Text("Подписка", fontWeight = FontWeight.SemiBold)
                val current = sub
                // A subscription that failed to load or is not yet loaded (null) and status "none"
                // share this branch.
                if (current == null || current.status == "none") {
                    Spacer(Modifier.height(8.dp))
                    Text("Активной подписки нет.")
                    Spacer(Modifier.height(14.dp))
                    Button(
                        onClick = {
                            scope.launch {
                                busy = true; error = null; message = null
                                try {
                                    val trial = api.startTrial()
                                    // The trial's subscription URL is saved as the imported key,
                                    // so the imported-key block below can show it.
                                    api.tokenStore.importedKey = trial.subscriptionUrl
                                    message = "Пробный период активирован. Импортируйте ключ в VPN."
                                    // Runs after the success message is set. Because reload
                                    // swallows its own errors, a failed refresh still leaves that
                                    // message in place.
                                    reload()
                                } catch (e: Exception) {
                                    error = (e as? ApiException)?.message ?: "Не удалось"
                                } finally { busy = false }
                            }
                        },
                        enabled = !busy,
                    ) { Text("Получить пробный период (3 дня, 5 ГБ)") }
                } else {
                    Spacer(Modifier.height(8.dp))
                    // status and daysLeft are shown as received, with no mapping to display text.
                    Text("Статус: ${current.status} · осталось дней: ${current.daysLeft}")
                    Text(
                        "Трафик: ${formatBytes(current.trafficUsedBytes)} из " +
                            formatBytes(current.trafficLimitBytes)
                    )
                    Text("Устройств: до ${current.devicesLimit}")
                    Spacer(Modifier.height(12.dp))
                    Text("Ключ (ссылка-подписка):", fontWeight = FontWeight.SemiBold)
                    // A null URL shows placeholder text, and the import button beside it is
                    // disabled by the same null check.
                    val url = current.subscriptionUrl ?: "ключ ещё не выдан"
                    Text(url, fontFamily = FontFamily.Monospace,
                        style = MaterialTheme.typography.bodySmall,
                        modifier = Modifier.padding(top = 4.dp))
                    Spacer(Modifier.height(14.dp))
                    Row(horizontalArrangement = Arrangement.spacedBy(10.dp),
                        verticalAlignment = Alignment.Top) {
                        // Not gated by busy, because it only starts another app through
                        // openExternal and makes no API call.
                        Button(
                            onClick = {
                                current.subscriptionUrl?.let { openExternal(context, it) }
                            },
                            enabled = current.subscriptionUrl != null,
                        ) { Text("Импорт в VPN") }
                        OutlinedButton(
                            onClick = {
                                scope.launch {
                                    busy = true; error = null; message = null
                                    // The subscription is reloaded only after rotateKey() succeeds.
                                    try { api.rotateKey(); message = "Подписка продлена"; reload() }
                                    catch (e: Exception) {
                                        error = (e as? ApiException)?.message ?: "Не удалось"
                                    } finally { busy = false }
                                }
                            },
                            enabled = !busy,
                        ) { Text("Продлить") }
                    }
                }

                // Импортированный ключ
                val imported = api.tokenStore.importedKey
                // importedKey is read from the store during composition rather than held in
                // Compose state here. It appears or changes only when something else triggers a
                // recomposition.
                if (imported != null) {
                    Spacer(Modifier.height(12.dp))
                    Text("Импортированный ключ:", fontWeight = FontWeight.SemiBold)
                    Text(imported, fontFamily = FontFamily.Monospace,
                        style = MaterialTheme.typography.bodySmall)
                    OutlinedButton(
                        onClick = { openExternal(context, imported) },
                    ) { Text("Открыть в VPN-клиенте") }
                }
            }
        }

        Spacer(Modifier.height(24.dp))
        Text("Тарифы", style = MaterialTheme.typography.titleMedium)
        // One card per plan, in list order. An empty list renders nothing below the heading.
        plans.forEach { plan ->
            Card(modifier = Modifier.fillMaxWidth().padding(top = 10.dp)) {
                Column(modifier = Modifier.padding(16.dp)) {
                    Text(plan.name, fontWeight = FontWeight.SemiBold)
                    Text(
                        "${formatPrice(plan.priceCents, plan.currency)} · " +
                            "${plan.trafficGb} ГБ · ${plan.deviceLimit} устройств"
                    )
                    Spacer(Modifier.height(10.dp))
                    Button(
                        onClick = {
                            scope.launch {
                                busy = true; error = null; message = null
                                try {
                                    // The server picks the payment provider for the plan.
                                    val created = api.checkout(plan.code)
                                    // A null paymentUrl opens nothing, yet the message below is
                                    // still set.
                                    created.paymentUrl?.let { openExternal(context, it) }
                                    message = "Открыта страница оплаты. После оплаты " +
                                        "обновите экран — подписка активируется сама."
                                    // Reloads right away, so the card shows only what is already
                                    // recorded. A payment finished in the browser appears after a
                                    // later reload.
                                    reload()
                                } catch (e: Exception) {
                                    error = (e as? ApiException)?.message ?: "Не удалось"
                                } finally { busy = false }
                            }
                        },
                        enabled = !busy,
                    ) { Text("Оплатить") }
                }
            }
        }

        message?.let {
            Spacer(Modifier.height(16.dp)); Text(it)
        }
        error?.let {
            Spacer(Modifier.height(16.dp))
            Text(it, color = MaterialTheme.colorScheme.error)
        }

        Spacer(Modifier.height(28.dp))
        // api.logout() runs before the callback, so AccioApp switches to LoginScreen only after
        // the client's logout call has returned.
        OutlinedButton(
            onClick = { api.logout(); onLoggedOut() },
            modifier = Modifier.fillMaxWidth(),
        ) { Text("Выйти") }
    }
}

/**
 * FLAG_ACTIVITY_NEW_TASK allows starting the viewer from a non-activity context. runCatching
 * discards any failure, such as no app handling the URI, so the tap then does nothing visible.
 */
internal fun openExternal(context: Context, url: String) {
    val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url)).apply {
        addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    }
    runCatching { context.startActivity(intent) }
}

/**
 * Converts with binary units: 5_368_709_120 bytes gives "5.0 ГБ", and 2_199_023_255_552 bytes is
 * 2048 GB, shown as "2.00 ТБ". Zero and negative values return "0 ГБ". format uses the default
 * locale, so the decimal separator may be a comma.
 */
private fun formatBytes(bytes: Long): String {
    if (bytes <= 0) return "0 ГБ"
    val gb = bytes / 1024.0 / 1024 / 1024
    return if (gb >= 1024) "%.2f ТБ".format(gb / 1024) else "%.1f ГБ".format(gb)
}

/**
 * USD and EUR get a symbol with no space; any other code is followed by a space. For example, 999
 * cents gives "$9.99" in USD and "RUB 9.99" in RUB.
 */
private fun formatPrice(cents: Int, currency: String): String {
    val sym = when (currency) { "USD" -> "$"; "EUR" -> "€"; else -> "$currency " }
    return "$sym${"%.2f".format(cents / 100.0)}"
}
