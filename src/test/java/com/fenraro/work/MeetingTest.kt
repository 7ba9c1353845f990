/*
 * Drives meetings from two sides: a MeetingSession runs in this process as one user, while other
 * members act through raw HTTP calls against StubServer and read back the signals and meeting
 * state the session produced. The first tests follow the offer, answer and ICE exchange,
 * whiteboard strokes, resends after a lost request, presenter locking and a host ending the
 * meeting. The last ones work through the meeting screen in MainActivity. Because Robolectric's
 * main looper is paused, session coroutines only move while until or an explicit idle runs it, so
 * every wait goes through until.
 */
package com.fenraro.work

import android.Manifest
import android.app.Application
import android.content.Intent
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.runBlocking
import okhttp3.FormBody
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowCameraCharacteristics
import org.robolectric.shadows.ShadowLooper

class MeetingTest : ScreenTest("admin") {
    val app = ApplicationProvider.getApplicationContext<Application>()
    /**
     * Session coroutines run here, on the paused main looper; cancelling the scope after each test
     * keeps them from running past that test.
     */
    val scope = CoroutineScope(Dispatchers.Main)
    @After fun endScope() = scope.cancel()

    /** Another member over plain HTTP: Api holds one token, so a second MeetingSession can't run in this process. */
    inner class Member(val token: String, val mid: Int) {
        var seq = 0
        var since = 0
        // Every signal fetched so far. sigs filters this whole list, so a count keeps rising
        // across calls instead of covering a single poll.
        val got = mutableListOf<JSONObject>()
        fun call(a: String, vararg p: Pair<String, Any>): JSONObject {
            // Every call carries the meeting id, even captcha and login, where Member("", 0) sends
            // id 0 and an empty token.
            val b = FormBody.Builder().add("id", "$mid")
            p.forEach { b.add(it.first, "${it.second}") }
            val r = Request.Builder().url("http://127.0.0.1:${server.port()}/api.php?a=$a")
                .header("X-Token", token).post(b.build()).build()
            return JSONObject(OkHttpClient().newCall(r).execute().body!!.string())
        }
        // seq is this member's number in the meeting, echoed as the s field of its offers and
        // answers; polling starts from base.
        fun join() = call("meeting_join").let { seq = it.getInt("seq"); since = it.getInt("base") }
        fun send(to: Int, kind: String, payload: Any) = call("meeting_signal", "to" to to, "kind" to kind, "payload" to payload)
        /** Signals received so far, fetched without waiting. */
        fun sigs(kind: String? = null): List<JSONObject> {
            // wait 0 makes the poll return at once instead of holding the request open.
            val r = call("meeting_poll", "since" to since, "wait" to 0)
            // Moving the cursor to last means the next poll returns only newer signals, while got
            // still keeps the older ones.
            since = r.getInt("last")
            r.getJSONArray("signals").let { a -> for (i in 0 until a.length()) got += a.getJSONObject(i) }
            return got.filter { kind == null || it.getString("kind") == kind }
        }
        // No signal comes after Int.MAX_VALUE, so the reply carries only the state, and the
        // member's own cursor stays untouched.
        fun state() = call("meeting_poll", "since" to Int.MAX_VALUE, "wait" to 0).getJSONObject("state")
    }

    /** A user's token from a log-in over HTTP, leaving Api's own log-in alone. */
    fun other(name: String): String {
        // Fetches a captcha, then logs in with the shared password 123456 and the code StubServer
        // reports for that captcha id.
        val id = Member("", 0).call("captcha").getString("id")
        return Member("", 0).call("login", "username" to name, "password" to "123456", "captcha_id" to id,
            "captcha" to server.captchaCode(id)).getString("token")
    }
    fun meeting() = runBlocking { Api.meetingStart(1, "周会") }
    /**
     * Defaults to the logged-in admin; start(true) is followed by a wait until connecting turns
     * false.
     */
    fun session(mid: Int, u: User = me!!) =
        MeetingSession(app, u, mid, scope).apply {
            start(true)
            until { !connecting }
        }

    @Test fun joinerOffersAndEarlierMemberAnswers() {
        val mid = meeting()
        val alice = Member(other("alice"), mid).apply { join() }
        val s = session(mid)   // joins after Alice, so it offers to her
        // Three ICE signals at Alice show the offer went out together with its candidates.
        until { alice.sigs("ice").size == 3 }
        val offer = JSONObject(alice.sigs("offer").single().getString("payload"))
        assertEquals(s.mySeq, offer.getInt("s"))
        alice.send(1, "answer", JSONObject().put("s", alice.seq).put("sdp", offer.getString("sdp")))
        alice.send(1, "ice", JSONObject().put("s", alice.seq).put("m", 0).put("c", "candidate:1 1 udp 1 127.0.0.1 5 typ host"))
        // The session keys its peers and camera tracks by member: 2 is Alice here, 3 is Bob below.
        until { s.peers[2]?.remoteSet == true && s.camTracks[2] != null }
        // Bob joins later: he offers, this session answers with its own tracks attached
        val bob = Member(other("bob"), mid).apply { join() }
        bob.send(1, "offer", JSONObject().put("s", bob.seq).put("sdp", offer.getString("sdp")))
        // Both halves call sigs; since got accumulates, the second call still sees whatever the
        // first fetched.
        until { bob.sigs("answer").size == 1 && bob.sigs("ice").size == 3 }
        assertNotNull(s.peers[3]!!.audioS!!.track())
        s.close()
    }

    @Test fun whiteboardReachesOtherMember() {
        val mid = meeting()
        val alice = Member(other("alice"), mid).apply { join() }
        val s = session(mid)
        // null means the board was granted; a text would be the refusal, as with lockPresent
        // below.
        assertNull(runBlocking { s.startBoard() })
        s.drawStroke(BoardStroke(1, 3f, listOf(0f, 0f, 1f, 1f)))
        s.drawStroke(BoardStroke(2, 3f, listOf(0f, 1f)))
        s.undo()
        s.clearBoard()
        // Counting only kinds that start with b skips the offer and ICE signals from the join.
        until { alice.sigs().count { it.getString("kind").startsWith("b") } == 4 }
        assertEquals(listOf("board", "board", "bundo", "bclear"), alice.got.map { it.getString("kind") }.filter { it.startsWith("b") })
        assertEquals(1, BoardStroke.parse(alice.got.first { it.getString("kind") == "board" }.getString("payload")).color)
        // and the other way: a stroke from Alice shows here
        alice.send(0, "board", BoardStroke(3, 2f, listOf(0f, 0f)).toJson())
        // Undo and clear emptied the local board, so the only stroke left is Alice's, with colour
        // 3.
        until { s.strokes.singleOrNull()?.color == 3 }
        s.close()
    }

    @Test fun signalIsSentAgainOnlyWhenLostToNetwork() {
        val mid = meeting()
        val alice = Member(other("alice"), mid).apply { join() }
        val s = session(mid)
        until { alice.sigs("ice").size == 3 }   // the join's signals are out
        val base = System.getProperty("nigo.base_url")
        ServerSocket(0).use { down ->   // the network drops the stroke's send
            System.setProperty("nigo.base_url", "http://127.0.0.1:${down.localPort}/")
            s.drawStroke(BoardStroke(1, 3f, listOf(0f, 0f)))
            // accept gives up after 100 ms, so every check returns; it succeeds once the session's
            // request connects.
            down.soTimeout = 100
            until { runCatching { down.accept().close() }.isSuccess }
        }
        System.setProperty("nigo.base_url", base)
        // Running the looper for up to a second per check lets the session's pending resend go
        // out, and the stroke arrives exactly once.
        until { ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS); alice.sigs("board").size == 1 }
        // a send the server answers with a refusal is dropped, and the next one still goes out
        val refuses = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        val refused = AtomicInteger()
        // Answers every request with HTTP 400 and a JSON code of 400, counting the refusals.
        refuses.createContext("/") { x ->
            x.requestBody.readAllBytes()
            val b = """{"code":400,"msg":"拒绝"}""".toByteArray()
            x.sendResponseHeaders(400, b.size.toLong()); x.responseBody.use { it.write(b) }; refused.incrementAndGet()
        }
        refuses.start()
        System.setProperty("nigo.base_url", "http://127.0.0.1:${refuses.address.port}/")
        s.drawStroke(BoardStroke(2, 3f, listOf(0f, 0f)))
        until { refused.get() > 0 }
        System.setProperty("nigo.base_url", base)
        s.drawStroke(BoardStroke(3, 3f, listOf(0f, 0f)))
        until { ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS); alice.sigs("board").size > 1 }
        refuses.stop(0)
        // Only colours 1 and 3 arrive: the refused stroke 2 was never sent again.
        assertEquals(listOf(1, 3), alice.sigs("board").map { BoardStroke.parse(it.getString("payload")).color })
        s.close()
    }

    @Test fun screenShareTakesAndFreesPresenterLock() {
        val mid = meeting()
        val alice = Member(other("alice"), mid).apply { join() }
        val s = session(mid)
        runBlocking {
            assertNull(s.lockPresent("screen"))
            // An empty Intent takes the place of a screen-capture permission result.
            s.beginScreen(Intent())
        }
        assertTrue(s.sharing)
        assertNotNull(s.peers[2]!!.screenS!!.track())
        assertEquals("screen", alice.state().getString("presenter_type"))
        runBlocking { s.stopScreen() }
        assertNull(s.peers[2]!!.screenS!!.track())
        // presenter_id 0 shows the lock was freed when sharing stopped.
        assertEquals(0, alice.state().getInt("presenter_id"))
        // a second presenter is refused
        alice.call("meeting_present", "type" to "board")
        // Once Alice holds the lock as a board presenter, the refusal text names her.
        assertEquals("Alice 正在演示", runBlocking { s.lockPresent("screen") })
        s.close()
    }

    @Test fun hostEndEndsOtherSessions() {
        val host = Member(other("admin"), meeting()).apply { join() }
        // The host is admin over HTTP, while the session runs as Alice, since loginAs switches
        // Api's token.
        val s = session(host.mid, loginAs("alice"))
        host.call("meeting_end")
        until { s.ended }
    }

    fun seen(text: String) = until { rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }
    fun startMeeting() {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        seen("发起会议")
        rule.onNodeWithText("发起会议").performClick()
        seen("管理员 🎤")   // from the server's state: the mic flag got there
    }

    @Test fun startAndJoin() {
        startMeeting()
        rule.onNodeWithText("星河项目会议").assertExists()
        Member(other("alice"), runBlocking { Api.meetingActive(1)!!.id }).join()
        // Alice joined over HTTP without a mic flag, so her name shows 🔇.
        seen("Alice 🔇")
    }

    @Test fun micAndCameraTogglesReachServer() {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        val cc = ShadowCameraCharacteristics.newCameraCharacteristics()
        shadowOf(cc).set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_FRONT)
        // A front-facing camera "0" is registered, so the camera toggle has a device to open.
        shadowOf(app.getSystemService(CameraManager::class.java)).addCamera("0", cc)
        startMeeting()
        rule.onNodeWithText("麦克风").performClick()
        seen("管理员 🔇")
        rule.onNodeWithText("摄像头").performClick()
        seen("管理员 🔇 📷")
        rule.onNodeWithText("我").assertExists()   // the local preview tile
    }

    @Test fun leaveRejoinAndEndForAll() {
        startMeeting()
        rule.onNodeWithText("离开").performClick()
        // The first 离开 opens a dialog; this one is its confirm button.
        rule.onNode(hasText("离开") and hasAnyAncestor(isDialog())).performClick()
        until { runBlocking { Api.meetingActive(1)!!.count } == 0 }
        seen("加入会议")
        synchronized(server) {   // the stand-in answers nothing while its lock is held: the join is still on its way
            rule.onNodeWithText("加入会议").performClick()
            rule.waitForIdle()
            assertEquals(0, rule.onAllNodesWithText("麦克风").fetchSemanticsNodes().size)
        }
        seen("管理员 🎤")
        rule.onNodeWithText("离开").performClick()
        // 结束会议 ends the meeting for everyone, so the page then reports that no meeting is running.
        rule.onNodeWithText("结束会议").performClick()
        seen("暂无进行中的会议")
    }
}
