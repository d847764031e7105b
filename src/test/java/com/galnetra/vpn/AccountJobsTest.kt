/*
 * Drives the account flows end to end through the activity and the in-memory Backend: registration
 * and its refusal of a taken email, login with a wrong and then a right password, the check, save
 * and reset of the server address, and what logout clears. Each test starts with launch, which
 * writes the server setting before the activity starts. Results are read both from the screen and
 * from TokenStore.
 */
package com.galnetra.vpn

import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import java.net.ServerSocket
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AccountJobsTest : AppTest() {
    @Test
    fun registerOpensAccountAndTheSameEmailIsRefused() {
        launch()
        register("ann@example.org")
        compose.onNodeWithText("ann@example.org").assertExists()
        tap("Выйти")
        // After logout the login screen is in register mode, so the same email goes to
        // registration, which Backend refuses with 409 and that message.
        type("Email", "ann@example.org")
        type("Пароль (от 8 символов)", "password2")
        tap("Зарегистрироваться")
        waitFor("Этот email уже зарегистрирован")
        compose.onNodeWithText("Зарегистрироваться").assertExists()
    }

    @Test
    fun loginNeedsTheRightPassword() {
        launch()
        register("bob@example.org", "secret-pass")
        tap("Выйти")
        tap("У меня уже есть аккаунт")
        type("Email", "bob@example.org")
        type("Пароль (от 8 символов)", "wrong-pass")
        tap("Войти")
        waitFor("Неверный email или пароль")
        compose.onNodeWithText("Войти").assertExists()
        // The field still holds the wrong password and typing would add to it, so it is cleared
        // first.
        compose.onNodeWithText("Пароль (от 8 символов)").performTextClearance()
        type("Пароль (от 8 символов)", "secret-pass")
        tap("Войти")
        waitFor("Личный кабинет")
    }

    @Test
    fun serverAddressIsCheckedBeforeItIsKept() {
        // With null the setting is not pointed at Backend, so the test enters the address through
        // the settings screen.
        launch(apiBase = null)
        tap("Адрес сервера")
        val field = compose.onNodeWithText("API сервера")
        field.performTextClearance()
        field.performTextInput(backend.apiBase)
        tap("Проверить и сохранить")
        waitFor("Готово: сервер ${backend.apiBase}")
        assertEquals(backend.apiBase, ApiClient(context).apiBase())

        // Binding port 0 and closing the socket at once gives a local port with nothing listening,
        // so the check fails and the saved address must stay Backend's.
        val deadPort = ServerSocket(0).use { it.localPort }
        field.performTextClearance()
        field.performTextInput("http://127.0.0.1:$deadPort/api")
        tap("Проверить и сохранить")
        waitFor("недоступен")
        assertEquals(backend.apiBase, ApiClient(context).apiBase())

        tap("Сбросить на встроенный")
        waitFor("Вернулись к встроенному адресу")
        assertNull(store.getApiBase())
        assertEquals(ApiClient(context).builtinBase(), ApiClient(context).apiBase())
    }

    @Test
    fun logoutForgetsTokensButKeepsServerAndKey() {
        store.importedKey = "vless://key@example.org:443"
        // The first run registers and closes, so the second launch shows whether the login
        // survives a restart and opens on the account screen.
        launch().also { register("cat@example.org") }.close()
        launch()
        waitFor("Личный кабинет")
        tap("Выйти")
        waitFor("Зарегистрироваться")
        assertNull(store.accessToken)
        assertNull(store.email)
        assertEquals(backend.apiBase, store.getApiBase())
        assertEquals("vless://key@example.org:443", store.importedKey)
    }
}
