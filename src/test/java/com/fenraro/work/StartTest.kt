/*
 * Covers log-in and the kept session: a wrong captcha is rejected, a correct one reaches the
 * greeting and starts ChatService, and recreating the activity restores the user.
 * StartLoggedInTest starts as admin and checks that log-out clears the token and that a chosen
 * project survives recreation.
 */
package com.fenraro.work

import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

class StartTest : ScreenTest() {
    @Test fun logsInAfterWrongCaptchaAndRestores() {
        rule.waitUntil(5000) { rule.onAllNodesWithContentDescription("验证码").fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithText("用户名").performTextInput("alice")
        rule.onNodeWithText("密码").performTextInput("123456")
        rule.onNodeWithText("验证码").performTextInput("0000")   // codes never hold a 0
        rule.onNodeWithText("登录").performClick()
        waitText("验证码错误")
        // A tried captcha is spent (lastCaptchaCode null) and the screen fetches a new one, which may
        // still be on its way when the server has made it: a try before it arrives is refused, and retried.
        rule.waitUntil(10_000) {
            // The new code is read from StubServer; each pass types it, taps 登录, waits for 登录中… to
            // go away and then checks the greeting.
            rule.waitUntil(5000) { server.lastCaptchaCode() != null }
            rule.onNodeWithText("验证码").performTextInput(server.lastCaptchaCode())
            rule.onNodeWithText("登录").performClick()
            rule.waitUntil(5000) { rule.onAllNodesWithText("登录中…").fetchSemanticsNodes().isEmpty() }
            rule.onAllNodesWithText("你好，Alice").fetchSemanticsNodes().isNotEmpty()
        }
        // A successful log-in starts ChatService, so it is the next service the application
        // started.
        assertEquals(ChatService::class.java.name,
            shadowOf(RuntimeEnvironment.getApplication()).nextStartedService.component!!.className)

        // The recreated activity has to restore the session by itself, with no second log-in.
        rule.activityRule.scenario.recreate()
        waitText("你好，Alice")
    }
}

class StartLoggedInTest : ScreenTest("admin") {
    @Test fun logsOut() {
        waitText("你好")
        rule.onNodeWithText("我的").performClick()
        rule.onNodeWithText("退出登录").performClick()
        rule.onNodeWithText("退出").performClick()
        waitText("用户名")
        // Log-out leaves Api with an empty token.
        assertEquals("", Api.token)
    }

    @Test fun remembersProject() {
        waitText("你好")
        rule.onNodeWithText("山海项目").performClick()
        // The 山海项目 choice must survive recreation: the 项目 tab shows it, and 星河项目 appears nowhere.
        rule.activityRule.scenario.recreate()
        waitText("你好")
        rule.onNodeWithText("项目").performClick()
        waitText("山海项目")
        rule.onAllNodesWithText("星河项目").assertCountEquals(0)
    }
}
