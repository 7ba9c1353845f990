package com.fenraro.work

import android.Manifest
import android.app.Application
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.core.content.FileProvider
import androidx.test.core.app.ApplicationProvider
import com.fenraro.stub.StubServer
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Rule
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

/**
 * Each test gets a fresh back-end stand-in on 127.0.0.1, the app pointed at it through the
 * nigo.base_url setting, and the app's process-wide objects reset; with a user name, that user is
 * logged in before anything starts.
 */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest(user: String? = null) {
    val server: StubServer = StubServer.start(0).also {
        System.setProperty("nigo.base_url", "http://127.0.0.1:${it.port()}/")
        AiStore.reset(); Nav.pending = null; Bus.activeConv = null
        // A user who has allowed notifications: Root then asks nothing at start.
        shadowOf(ApplicationProvider.getApplicationContext<Application>()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        // FileProvider keeps its roots for the process; each test has a new cache directory.
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
    }
    val me: User? = user?.let { loginAs(it) }

    /** Logs in through Api, as the log-in screen does; a later MainActivity restores the session. */
    fun loginAs(username: String): User = runBlocking {
        Api.init(ApplicationProvider.getApplicationContext())
        val (id, _) = Api.captcha()
        Api.login(username, "123456", id, server.captchaCode(id))
    }

    @After fun stopServer() = server.stop()
}

/** Starts MainActivity (after the log-in, where a user is given) for every test. */
abstract class ScreenTest(user: String? = null) : AppTest(user) {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    /** Waits up to 10 s; the app's coroutines resume on Robolectric's paused main looper, which this runs. */
    fun until(c: () -> Boolean) = rule.waitUntil(10_000) { ShadowLooper.idleMainLooper(); c() }

    fun waitText(t: String, sub: Boolean = true) =
        until { rule.onAllNodesWithText(t, substring = sub).fetchSemanticsNodes().isNotEmpty() }
}
