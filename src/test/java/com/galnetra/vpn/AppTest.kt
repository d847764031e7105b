/*
 * Base class for the Robolectric UI tests. Before each test it installs the AndroidKeyStoreStandIn
 * provider and starts Backend, and after each test it stops the server; JUnit builds a new
 * instance per test, so every test gets its own Backend. Tests call launch to write the server
 * address into TokenStore and start MainActivity, then drive the screen by its visible text
 * through tap, type and waitFor, each wrapped in readAgainIfRaced. register chains these into a
 * sign-up.
 */
package com.galnetra.vpn

import android.app.Application
import android.content.Context
import android.content.Intent
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.robolectric.Shadows.shadowOf
import stubs.AndroidKeyStoreStandIn
import stubs.Backend

/** Starts MainActivity as the app starts, under Robolectric, against the backend stand-in. */
abstract class AppTest {
    /**
     * An empty rule starts no activity of its own; it works on the content that ActivityScenario
     * launches.
     */
    @get:Rule
    val compose = createEmptyComposeRule()

    protected val backend = Backend()
    protected val context: Context get() = ApplicationProvider.getApplicationContext()
    /**
     * A getter, so every use builds a new TokenStore over the application context.
     */
    protected val store get() = TokenStore(context)

    @Before
    fun startBackend() {
        // The provider must be in place before the app first uses a key, so this runs ahead of
        // launch.
        AndroidKeyStoreStandIn.install()
        backend.start()
    }

    @After
    fun stopBackend() = backend.stop()

    /** The server setting points at [apiBase] (the stand-in unless told), then the app starts. */
    protected fun launch(apiBase: String? = backend.apiBase): ActivityScenario<MainActivity> {
        store.setApiBase(apiBase)
        return ActivityScenario.launch(MainActivity::class.java)
    }

    /**
     * The match is by substring, so a short text such as недоступен is found inside a longer
     * message. The wait gives up after ten seconds.
     */
    protected fun waitFor(text: String) = compose.waitUntil(10_000) {
        readAgainIfRaced { compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }
    }

    protected fun tap(text: String) = readAgainIfRaced { compose.onNodeWithText(text).performScrollTo().performClick() }

    protected fun type(label: String, text: String) =
        readAgainIfRaced { compose.onNodeWithText(label).performTextInput(text) }

    /**
     * The test rule resumes the app's coroutines on the IO thread that ended their request, not on
     * the main thread as a device does; Compose then refuses a read of the screen that meets that
     * work, before it changes anything, and the read is made again.
     */
    private fun <T> readAgainIfRaced(read: () -> T): T {
        // Up to 100 tries swallow only the multithreaded-access error. The last read after the
        // loop lets that error, if it is raised again, reach the test.
        repeat(100) {
            try {
                return read()
            } catch (e: IllegalArgumentException) {
                if (e.message?.startsWith("Detected multithreaded access") != true) throw e
            }
        }
        return read()
    }

    /** Registers [email] through the login screen and waits for the account screen's plans. */
    protected fun register(email: String, password: String = "password1") {
        type("Email", email)
        type("Пароль (от 8 символов)", password)
        tap("Зарегистрироваться")
        waitFor("Личный кабинет")
        waitFor("Месяц")
    }

    /** The next intent that the app started an activity with, as Robolectric recorded it. */
    protected fun nextStartedActivity(): Intent? = shadowOf(context as Application).nextStartedActivity
}
