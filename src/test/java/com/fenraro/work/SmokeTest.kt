package com.fenraro.work

import androidx.compose.ui.test.onRoot
import org.junit.Test

class SmokeTest : ScreenTest("admin") {
    @Test fun starts() { rule.onRoot().assertExists() }
}
