package com.fenraro.work

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onRoot
import com.fenraro.stub.StubServer
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SmokeTest {
    init { StubServer.start(0).also { System.setProperty("nigo.base_url", "http://127.0.0.1:${it.port()}/") } }
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    @Test fun starts() { rule.onRoot().assertExists() }
}
