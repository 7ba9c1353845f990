package com.fenraro.work

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

class AiTest : ScreenTest("admin") {
    private fun seen(t: String, sub: Boolean = false) =
        rule.onAllNodesWithText(t, sub).fetchSemanticsNodes().isNotEmpty()
    private fun seed(vararg texts: String) = runBlocking { texts.forEach { Api.aiSend(1, it, null, "", {}) {} } }

    private fun open() {
        waitText("AI"); rule.onNodeWithText("AI").performClick(); waitText("已用", true)
    }

    private fun send(t: String) {
        rule.onNodeWithText("输入问题").performTextInput(t)
        rule.onNodeWithText("发送").performClick()
    }

    private fun done() = until { !AiStore.streaming }

    @Test fun opensWithUsageModelsAndHistory() {
        seed("你好")
        open()
        waitText("收到：你好")
        listOf("已用 1/20", "视觉助手", "文本助手", "你好").forEach { rule.onNodeWithText(it).assertExists() }
    }

    @Test fun sendsTextAndStreamsReply() {
        open()
        send("hello world")
        waitText("停止")
        done()
        waitText("收到：hello world")
        assertEquals(listOf(1 to "user", 2 to "assistant"), AiStore.msgs.map { it.id to it.role })
        rule.onNodeWithText("已用 1/20").assertExists()
    }

    @Test fun imageOnlyForVisionModel() {
        open()
        val act = shadowOf(rule.activity)
        rule.onNodeWithText("文本助手").performClick()
        assertEquals(2, Api.aiModelOf(me!!.id))
        rule.onNodeWithContentDescription("附件").performClick()
        rule.onNodeWithText("上传图片").performClick()
        rule.waitForIdle()
        assertEquals("当前模型不支持图片", ShadowToast.getTextOfLatestToast())
        assertNull(act.peekNextStartedActivityForResult())

        rule.onNodeWithText("视觉助手").performClick()
        rule.onNodeWithContentDescription("附件").performClick()
        rule.onNodeWithText("上传图片").performClick()
        rule.waitForIdle()
        val f = File(rule.activity.cacheDir, "p.png")
        f.outputStream().use { Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        act.receiveResult(act.peekNextStartedActivityForResult().intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(f)))
        waitText("图片 image_", true)
        send("看图")
        done()
        waitText("图片 40x30", true)
        assertEquals("image", AiStore.msgs[0].attType)
    }

    @Test fun stopKeepsPartialReply() {
        open()
        val q = "a".repeat(60)
        send(q)
        until { AiStore.streamText.length >= 8 }
        rule.onNodeWithText("停止").performClick()
        done()
        Thread.sleep(300)
        val r = AiStore.msgs.last()
        assertEquals("assistant", r.role)
        assertTrue(r.content.length < q.length && "收到：$q".startsWith(r.content))
        rule.onNodeWithText("发送").assertExists()
    }

    @Test fun quotaUsedUpGivesTextBack() {
        server.setAiUsed(me!!.id, 20)
        open()
        send("还能问吗")
        waitText("今日额度已用完")
        assertEquals(listOf("tip"), AiStore.msgs.map { it.role })
        rule.onNodeWithText("还能问吗").assertExists()
    }

    @Test fun newChatEmptiesList() {
        seed("旧话题")
        open()
        waitText("收到：旧话题")
        rule.onNodeWithText("新对话").performClick()
        rule.onNodeWithText("确定").performClick()
        until { AiStore.msgs.isEmpty() }
        assertTrue(!seen("旧话题"))
    }

    @Test fun loadsOlder() {
        seed(*Array(16) { "q$it" })
        open()
        waitText("收到：q15")
        rule.onNode(hasScrollToIndexAction()).performScrollToNode(hasText("加载更早"))
        rule.onNodeWithText("加载更早").performClick()
        until { AiStore.msgs.size == 32 }
        assertEquals(listOf(1, 2), AiStore.msgs.take(2).map { it.id })
        assertTrue(!AiStore.hasMore)
    }
}
