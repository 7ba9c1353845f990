package com.fenraro.work

import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.printToString
import java.io.File
import org.junit.Test

/** Not a test (no *Test name): the README's run command. Starts the stand-in and the app, saves the first screen. */
class RunApp : ScreenTest() {
    @Test fun run() {
        rule.waitUntil(10_000) { rule.onAllNodesWithContentDescription("验证码").fetchSemanticsNodes().isNotEmpty() }
        val screen = "back end: " + System.getProperty("nigo.base_url") + "\n" + rule.onRoot().printToString()
        File("target/first-screen.txt").writeText(screen)
        println(screen)
    }
}
