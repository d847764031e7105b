/*
 * Checks the first screen a new user sees, and that registration stays disabled until an email is
 * typed and the password reaches eight characters.
 */
package com.galnetra.vpn

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.onNodeWithText
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LoginScreenTest : AppTest() {
    @Test
    fun startShowsLoginScreenAndRegisterNeedsEmailAndLongPassword() {
        launch()
        compose.onNodeWithText("3 дня и 5 ГБ бесплатно. Карта не нужна.").assertIsDisplayed()
        compose.onNodeWithText("Зарегистрироваться").assertIsNotEnabled()
        type("Email", "new@example.org")
        type("Пароль (от 8 символов)", "1234567")
        compose.onNodeWithText("Зарегистрироваться").assertIsNotEnabled()
        // Typing adds to the field, so 1234567 plus 8 gives the eight characters that enable the
        // button.
        type("Пароль (от 8 символов)", "8")
        compose.onNodeWithText("Зарегистрироваться").assertIsEnabled()
    }
}
