package com.fenraro.work

import android.app.Activity
import android.content.ContentUris
import android.content.Intent
import android.net.Uri
import android.provider.MediaStore
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import java.io.ByteArrayOutputStream
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast

/** Uploads through Api as the logged-in user, where the upload itself isn't the job. */
private fun seed(cat: String, name: String, bytes: ByteArray = name.toByteArray()) = runBlocking {
    Api.upload(1, cat, File.createTempFile("seed", name).apply { writeBytes(bytes) }, name, "", "", null)
}

private fun ScreenTest.waitToast(t: String) = until { ShadowToast.getTextOfLatestToast() == t }

private fun ScreenTest.openCat(name: String) {
    waitText("你好")   // the session is restored
    rule.onNodeWithText("项目").performClick()
    rule.onNodeWithText(name).performClick()
}

/** The header's buttons beside the category title: back, and add where the level allows. */
private fun ScreenTest.headerButtons(name: String) = rule.onAllNodes(hasClickAction() and hasAnySibling(hasText(name)))

/** Taps an APK row, then 删除 in its action sheet. */
private fun ScreenTest.askDelete(name: String) {
    rule.onNodeWithText(name).performClick()
    rule.onNodeWithText("删除").performClick()
}

// A text field in a dialog never idles under Robolectric on windows wider than 320dp (robolectric#8460)
@Config(qualifiers = "w320dp-h891dp")
class FilesTest : ScreenTest("admin") {
    /** Adds in the open category and picks f, as the system's document picker would. */
    fun pick(cat: String, f: File) {
        headerButtons(cat).onLast().performClick()
        rule.onNodeWithText("选择文件").performClick()
        val a = shadowOf(rule.activity)
        a.receiveResult(a.peekNextStartedActivityForResult().intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(f)))
        waitText(f.name)
    }

    @Test fun listsCategory() {
        seed("plan", "design.txt"); seed("art", "hero.png")
        openCat("策划")
        waitText("design")
        rule.onNodeWithText("TXT · 管理员", substring = true).assertExists()
        rule.onAllNodesWithText("hero").assertCountEquals(0)
    }

    @Test fun uploadsApkAndFile() {
        // A real archive: the app's own resource package, whose manifest says versionName 1.1.0
        val apk = File(rule.activity.cacheDir, "game.apk").apply { File("target/resources.ap_").copyTo(this) }
        openCat("安装包")
        pick("安装包", apk)
        waitText("1.1.0")
        rule.onNodeWithText("简介").performTextInput("内测包")
        rule.onNodeWithText("上传").performClick()
        waitText("版本 1.1.0")
        rule.onNodeWithText("内测包", substring = true).assertExists()
        assertEquals(true, runBlocking { Api.files(1, "apk") }.single().hasIcon)

        headerButtons("安装包").onFirst().performClick()
        rule.onNodeWithText("策划").performClick()
        pick("策划", File(rule.activity.cacheDir, "notes.txt").apply { writeText("hi") })
        rule.onNodeWithText("上传").performClick()
        waitText("TXT · 管理员")
        assertEquals("notes.txt", runBlocking { Api.files(1, "plan") }.single().name)
    }

    @Test fun opensImageAndFile() {
        seed("art", "hero.png"); seed("art", "readme.txt")
        openCat("美术资源")
        waitText("hero")
        rule.onNodeWithText("hero").performClick()
        rule.onNodeWithText("✕").performClick()   // MediaViewer
        rule.onNodeWithText("readme").performClick()
        val app = shadowOf(RuntimeEnvironment.getApplication())
        until { app.peekNextStartedActivity() != null }
        val i = app.nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, i.action)
        assertEquals("com.fenraro.work.files", i.data!!.authority)
        assertEquals("text/plain", i.type)
    }

    @Test fun downloadsToMediaStore() {
        seed("apk", "game.apk", byteArrayOf(1, 2, 3))
        // No MediaStore runs under Robolectric: its resolver answers the insert with .../downloads/1,
        // and a registered stream stands for the file behind it.
        val out = ByteArrayOutputStream()
        val cr = shadowOf(rule.activity.contentResolver)
        cr.registerOutputStream(ContentUris.withAppendedId(MediaStore.Downloads.EXTERNAL_CONTENT_URI, 1), out)
        openCat("安装包")
        waitText("game")
        rule.onNodeWithText("game").performClick()
        rule.onNodeWithText("下载").performClick()
        waitToast("已保存到“下载/NiGoWork”")
        assertArrayEquals(byteArrayOf(1, 2, 3), out.toByteArray())
        val v = cr.insertStatements.single().contentValues
        assertEquals("game.apk", v.getAsString(MediaStore.Downloads.DISPLAY_NAME))
        assertEquals("Download/NiGoWork", v.getAsString(MediaStore.Downloads.RELATIVE_PATH))
    }
}

/** Level 2 deletes its own files only. */
class FilesMemberTest : ScreenTest("alice") {
    init { seed("apk", "mine.apk"); loginAs("admin"); seed("apk", "boss.apk"); loginAs("alice") }

    @Test fun deletesOwnOnly() {
        openCat("安装包")
        waitText("boss")
        askDelete("boss")
        waitToast("无删除权限")
        askDelete("mine")
        rule.onNodeWithText("删除").performClick()   // confirm
        rule.waitUntil(5000) { rule.onAllNodesWithText("mine").fetchSemanticsNodes().isEmpty() }
        assertEquals(listOf("boss.apk"), runBlocking { Api.files(1, "apk") }.map { it.name })
    }
}

/** Level 1 only reads: no add button, no delete. */
class FilesViewerTest : ScreenTest("bob") {
    init { loginAs("admin"); seed("apk", "boss.apk"); loginAs("bob") }

    @Test fun readsOnly() {
        openCat("安装包")
        waitText("boss")
        headerButtons("安装包").assertCountEquals(1)
        askDelete("boss")
        waitToast("无删除权限")
    }
}
