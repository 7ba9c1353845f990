package com.fenraro.work

import android.Manifest
import android.app.Activity
import android.app.Application
import android.app.NotificationManager
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToIndex
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.test.core.app.ApplicationProvider
import androidx.test.platform.app.InstrumentationRegistry
import java.io.File
import kotlinx.coroutines.runBlocking
import okhttp3.FormBody
import okhttp3.OkHttpClient
import okhttp3.Request
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class ChatTest : ScreenTest("admin") {
    // Alice's token; before the app starts she sends admin 35 messages (more than one page of 30)
    val alice: String = runBlocking {
        val t = Api.token
        loginAs("alice")
        repeat(35) { Api.send("u1", "text", "m$it", null, "", 0) }
        Api.token.also { Api.token = t }
    }

    /** Alice sends admin a text, with her own token, while the app runs as admin. */
    fun aliceSays(text: String) = OkHttpClient().newCall(
        Request.Builder().url("http://127.0.0.1:${server.port()}/api.php?a=send").header("X-Token", alice)
            .post(FormBody.Builder().add("conv", "u1").add("type", "text").add("content", text).build()).build()
    ).execute().close()

    /** What ChatService would emit: the poll's messages into Bus.msgs. */
    fun pollToBus(since: Int) { Bus.msgs.tryEmit(runBlocking { Api.poll(since, 0) }.msgs) }

    fun unreadOfAlice() = runBlocking { Api.conversations(1).members.first { it.key == "u2" }.unread }

    fun see(text: String, n: Int = 1) = rule.waitUntil(5000) { rule.onAllNodesWithText(text).fetchSemanticsNodes().size == n }

    /** The 沟通 tab, once the session is restored. */
    fun chatTab() { waitText("你好"); rule.onNodeWithText("沟通").performClick() }

    fun openAlice() {
        chatTab()
        see("Alice")
        rule.onNodeWithText("Alice").performClick()
        see("m34")
    }

    @Test fun conversationsWithUnread() {
        chatTab()
        see("星河项目 项目群"); see("Bob")
        // Alice's row and the bottom bar both count 35; a message by poll makes both 36
        see("35", 2)
        aliceSays("又一条")
        pollToBus(35)
        see("36", 2)
        see("又一条")
    }

    @Test fun historyLoadMoreAndRead() {
        openAlice()
        rule.waitUntil(5000) { unreadOfAlice() == 0 }   // marked read on opening
        assertEquals(0, rule.onAllNodesWithText("m4").fetchSemanticsNodes().size)
        rule.onNode(hasScrollToIndexAction()).performScrollToIndex(0)
        synchronized(server) {   // tapped twice before the stand-in answers: the older page shows once
            rule.onNodeWithText("加载更多").performClick()
            rule.onNodeWithText("加载更多").performClick()
        }
        see("m4")
        rule.waitUntil(5000) { rule.onAllNodesWithText("加载更多").fetchSemanticsNodes().isEmpty() }
        rule.onNode(hasScrollToIndexAction()).performScrollToIndex(0)
        see("m0")
    }

    @Test fun voiceStopsWhenItsButtonGoesMidPress() {
        shadowOf(ApplicationProvider.getApplicationContext<Application>()).grantPermissions(Manifest.permission.RECORD_AUDIO)
        openAlice()
        rule.onNodeWithText("语音").performClick()
        rule.onNodeWithText("按住说话").performTouchInput { down(center) }
        see("松开发送")
        // the keyboard comes back while the finger is still down, then the voice button again
        rule.onNodeWithText("键盘").performSemanticsAction(SemanticsActions.OnClick)
        rule.onNodeWithText("语音").performSemanticsAction(SemanticsActions.OnClick)
        see("按住说话")
    }

    @Test fun sendTextFileImage() {
        openAlice()
        // blank text is not sent
        rule.onNodeWithText("消息").performTextInput("   ")
        rule.onNodeWithText("发送").performClick()
        rule.waitForIdle()
        assertEquals(0, runBlocking { Api.poll(35, 0) }.msgs.size)
        rule.onNodeWithText("消息").performTextInput("你好")
        rule.onNodeWithText("发送").performClick()
        see("你好")
        // the poll brings admin's own message back: still shown once
        pollToBus(35)
        rule.waitForIdle(); see("你好")

        val dir = ApplicationProvider.getApplicationContext<Application>().filesDir
        fun pick(item: String, f: File) {
            rule.onNodeWithContentDescription("附件").performClick()
            rule.onNodeWithText(item).performClick()
            rule.waitForIdle()
            val a = shadowOf(rule.activity)
            a.receiveResult(a.nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(f)))
        }
        pick("文件", File(dir, "doc.txt").apply { writeText("x".repeat(2048)) })
        see("doc.txt"); see("2.0 KB")
        rule.onNodeWithText("doc.txt").performClick()
        rule.waitUntil(5000) { shadowOf(rule.activity).peekNextStartedActivity()?.action == Intent.ACTION_VIEW }

        pick("照片", File(dir, "p.png").apply { writeBytes(ByteArray(100)) })
        rule.waitUntil(5000) { rule.onAllNodesWithContentDescription("图片").fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithContentDescription("图片").performClick()
        see("✕")
        val sent = runBlocking { Api.history("u2", 0) }.takeLast(3).map { it.type }
        assertEquals(listOf("text", "file", "image"), sent)
    }

    @Test fun arrivalByPollShownAndRead() {
        openAlice()
        aliceSays("新消息")
        pollToBus(35)
        see("新消息")
        rule.waitUntil(5000) { unreadOfAlice() == 0 }
    }

    @Test fun groupMeeting() {
        runBlocking { Api.meetingStart(1, "周会") }
        chatTab()
        see("星河项目 项目群")
        rule.onNodeWithText("星河项目 项目群").performClick()
        // the running meeting: joinable from the header and from its message
        see("发起了会议：周会"); see("加入会议"); see("加入")
    }

    @Test fun serviceNotifiesAndOpens() {
        val app = ApplicationProvider.getApplicationContext<Application>()
        chatTab()
        // Bob's conversation open with a draft: Alice's, opened from her notification, starts empty
        see("Bob"); rule.onNodeWithText("Bob").performClick()
        rule.onNodeWithText("消息").performTextInput("给Bob的草稿")
        val svc = Robolectric.buildService(ChatService::class.java).create().startCommand(0, 1)
        val nm = shadowOf(app.getSystemService(NotificationManager::class.java))
        rule.waitUntil(5000) { nm.getNotification("u2".hashCode()) != null }
        val n = nm.getNotification("u2".hashCode())
        assertEquals("Alice", n.extras.getString("android.title"))
        assertEquals("[35条] m34", n.extras.getCharSequence("android.text").toString())
        val i = shadowOf(n.contentIntent).savedIntent
        // as the system delivers a SINGLE_TOP intent; then the launch intent back, by which ActivityScenario finds its activity
        rule.runOnUiThread {
            val a = rule.activity; val launch = a.intent
            InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(a, i)
            a.intent = launch
        }
        see("m34")
        assertEquals("u2", Bus.activeConv)
        see("给Bob的草稿", 0)
        svc.destroy()
    }
}
