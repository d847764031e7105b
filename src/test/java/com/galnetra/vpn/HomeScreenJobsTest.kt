/*
 * Exercises the account screen after a fresh sign-up, done before every test: taking the trial and
 * seeing its card, the trial with the server stopped, opening the key link in another app,
 * renewal, and the plan list with checkout. Results are read from screen texts, from the key kept
 * in TokenStore and from the intents that Robolectric recorded.
 */
package com.galnetra.vpn

import android.content.Intent
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class HomeScreenJobsTest : AppTest() {
    @Before
    fun signUp() {
        launch()
        register("dan@example.org")
    }

    /** Takes the trial and answers the key link that the card shows. */
    private fun takeTrial(): String {
        tap("Получить пробный период (3 дня, 5 ГБ)")
        waitFor("Пробный период активирован. Импортируйте ключ в VPN.")
        waitFor("Статус: trial")
        // The trial's link is kept as the imported key, and later checks compare screen texts and
        // intents with it.
        return store.importedKey!!
    }

    @Test
    fun trialShowsOnTheCardAndItsKeyIsKept() {
        val key = takeTrial()
        // Backend builds links as origin/sub/ plus a token, so the prefix shows that the key came
        // from the trial answer.
        assertTrue(key.startsWith("${backend.origin}/sub/"))
        compose.onNodeWithText("Статус: trial · осталось дней: 3").assertExists()
        compose.onNodeWithText("Трафик: 0 ГБ из 5.0 ГБ").assertExists()
        compose.onNodeWithText("Устройств: до 1").assertExists()
        compose.onNodeWithText("Импортированный ключ:").assertExists()
        // Two nodes carry the link: the subscription card and the imported-key block.
        assertEquals(2, compose.onAllNodesWithText(key).fetchSemanticsNodes().size)
    }

    @Test
    fun trialWithTheServerDownShowsTheError() {
        // With the server stopped, the request cannot connect, so the trial button stays and no
        // key is stored.
        backend.stop()
        tap("Получить пробный период (3 дня, 5 ГБ)")
        waitFor("недоступен")
        compose.onNodeWithText("Получить пробный период (3 дня, 5 ГБ)").assertExists()
        assertNull(store.importedKey)
    }

    @Test
    fun keyImportOpensTheLinkInAnotherApp() {
        val key = takeTrial()
        tap("Импорт в VPN")
        tap("Открыть в VPN-клиенте")
        // Each of the two taps is expected to start a VIEW activity for the same link, and the
        // intents are read in that order.
        repeat(2) {
            val intent = nextStartedActivity()!!
            assertEquals(Intent.ACTION_VIEW, intent.action)
            assertEquals(key, intent.dataString)
        }
    }

    @Test
    fun renewGivesANewKeyLink() {
        val key = takeTrial()
        tap("Продлить")
        waitFor("Подписка продлена")
        // The card shows the new link; the imported-key block keeps the old one.
        compose.waitUntil(10_000) { compose.onAllNodesWithText(key).fetchSemanticsNodes().size == 1 }
        // The prefix match counts every link shown. With one node left on the old key, the other
        // must be the new one.
        val links = compose.onAllNodesWithText("${backend.origin}/sub/", substring = true).fetchSemanticsNodes()
        assertEquals(2, links.size)
    }

    @Test
    fun plansAreListedAndCheckoutLeavesAnUnpaidOrder() {
        compose.onNodeWithText("Месяц").assertExists()
        compose.onNodeWithText("RUB 299.00 · 100 ГБ · 3 устройств").assertExists()
        compose.onNodeWithText("RUB 2499.00 · 1500 ГБ · 5 устройств").assertExists()
        // The first Оплатить belongs to the first plan listed, and Backend numbers orders from 1,
        // so the payment URL ends in /pay/1.
        compose.onAllNodesWithText("Оплатить")[0].performScrollTo().performClick()
        waitFor("Открыта страница оплаты.")
        val intent = nextStartedActivity()!!
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals("${backend.origin}/pay/1", intent.dataString)
        // The checkout alone changes no subscription, so the card still shows none.
        compose.onNodeWithText("Активной подписки нет.").assertExists()
    }
}
