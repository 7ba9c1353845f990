/*
 * Runs one user's side of a multi-party WebRTC meeting: it joins through Api, builds a peer
 * connection factory with local audio and camera tracks, then polls the server for member
 * snapshots and signals. Each snapshot is reconciled into a map holding one Peer per other member.
 * The member with the higher join seq sends the offer, and the other member answers. Offers,
 * answers, ICE candidates and whiteboard edits all go into one unlimited queue, which a single
 * coroutine sends in order. start must finish before media controls or screen sharing, because
 * initRtc creates the factory, egl and tracks they use; close stops polling and sending, restores
 * audio, and releases resources in the background.
 */
package com.fenraro.work

import android.content.Context
import android.content.Intent
import android.media.AudioManager
import android.media.projection.MediaProjection
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.io.IOException
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.channels.Channel
import org.json.JSONObject
import org.webrtc.AudioSource
import org.webrtc.AudioTrack
import org.webrtc.Camera2Enumerator
import org.webrtc.CameraVideoCapturer
import org.webrtc.DataChannel
import org.webrtc.DefaultVideoDecoderFactory
import org.webrtc.DefaultVideoEncoderFactory
import org.webrtc.EglBase
import org.webrtc.IceCandidate
import org.webrtc.MediaConstraints
import org.webrtc.MediaStream
import org.webrtc.MediaStreamTrack
import org.webrtc.PeerConnection
import org.webrtc.PeerConnectionFactory
import org.webrtc.RtpTransceiver
import org.webrtc.ScreenCapturerAndroid
import org.webrtc.SdpObserver
import org.webrtc.SessionDescription
import org.webrtc.SurfaceTextureHelper
import org.webrtc.VideoSource
import org.webrtc.VideoTrack

/** A request that got no answer: okhttp's IOException, not one that Api throws for the server's answer. */
internal fun lostToNetwork(e: Throwable?) =
    e is IOException && e !is ApiException && e !is AuthException && e !is GoneException

/**
 * All work except the release in close is launched in scope, so cancelling it stops polling and
 * sending but leaves the audio mode changed unless close runs.
 */
class MeetingSession(
    internal val app: Context,
    val me: User,
    val meetingId: Int,
    internal val scope: CoroutineScope,
) {
    /** 本端入会序号，决定由哪一方发起 offer */
    internal var mySeq = 0
    /**
     * Set from the join response and then refreshed from every snapshot in applyState.
     */
    var title by mutableStateOf("")
    var state: MState? by mutableStateOf(null)        // 最近一次完整状态
    /**
     * Mirrors whether audioTrack is enabled; every change is reported to the server together with
     * cam through meetingFlags.
     */
    var mic by mutableStateOf(true)
    /**
     * Becomes true only after a capturer has started, and is set back to false by camera error and
     * disconnect callbacks.
     */
    var cam by mutableStateOf(false)
    var speaker by mutableStateOf(true)
    var frontFacing by mutableStateOf(true)
    /**
     * attachLocal reads this to decide whether a newly created peer is given the screen track.
     */
    var sharing by mutableStateOf(false)
    /**
     * Cleared once join either succeeds or fails, whichever happens first.
     */
    var connecting by mutableStateOf(true)
    /**
     * Set when a snapshot's status is not 1 or when polling hits GoneException or AuthException.
     */
    var ended by mutableStateOf(false)
    /**
     * Holds a user-facing message; any later failure overwrites it.
     */
    var error by mutableStateOf<String?>(null)

    // Compose 状态（驱动 UI）
    val camTracks = mutableStateMapOf<Int, VideoTrack>()
    /**
     * Remote screen tracks keyed by user id; onTrack fills them for transceiver index 2, while
     * applyState and closePeer remove them.
     */
    val screenTracks = mutableStateMapOf<Int, VideoTrack>()
    /**
     * Non-null only while the local camera is capturing; it is the same object as camTrack.
     */
    var localCam by mutableStateOf<VideoTrack?>(null)
    /**
     * Whiteboard strokes in drawing order; bundo removes the last one, whoever drew it.
     */
    val strokes = mutableStateListOf<BoardStroke>()

    // WebRTC 资源
    lateinit var egl: EglBase
    /**
     * One Peer per remote user id; a concurrent map because WebRTC observer callbacks and
     * coroutines both read and change it.
     */
    internal val peers = ConcurrentHashMap<Int, Peer>()
    /**
     * Built once from the join response and reused for every peer connection created later.
     */
    private var iceServers: List<PeerConnection.IceServer> = emptyList()
    /**
     * Unlimited, so trySend from WebRTC callbacks never fails while the channel is open; after
     * close, it returns failure and the message is dropped.
     */
    internal val sendQ = Channel<SigMsg>(Channel.UNLIMITED)
    private var pollJob: Job? = null
    /**
     * Kept so that an ICE failure can rerun the reconciliation without waiting for the next poll.
     */
    internal var lastState: MState? = null

    /**
     * False while no snapshot has arrived yet, because null never equals me.id.
     */
    val isHost get() = state?.hostId == me.id

    /** 入会：加入 → 初始化 RTC → 启动信令发送 → 开始轮询 */
    fun start(micOk: Boolean) {
        // Each step needs the previous one: ICE servers before initRtc, and initRtc before
        // applyState, since startOffer calls createPeer, which dereferences factory.
        scope.launch {
            try {
                val join = Api.meetingJoin(meetingId)
                // mySeq must be set before any offer or ICE message is built, since both carry it
                // as "s".
                mySeq = join.seq
                title = join.title
                iceServers = join.ice.map {
                    PeerConnection.IceServer.builder(it.urls).apply {
                        // Username and password are set only when the server supplies them.
                        it.user?.let { u -> setUsername(u) }
                        it.pass?.let { p -> setPassword(p) }
                    }.createIceServer()
                }
                // Replays the board history from the join response before any live board signal is
                // handled.
                join.board.forEach { applyBoard(it.first, it.second) }
                initRtc(micOk)
                state = join.state
                MeetingService.start(app, false)   // 麦克风前台服务
                // 依次发出排队的信令
                scope.launch {
                    // The loop ends once close has closed sendQ and the queued messages are
                    // drained, or when scope is cancelled.
                    for (msg in sendQ) {
                        // A send lost to the network is tried again every 2 s until the session
                        // closes; one the server rejects is dropped, and later messages still go out.
                        while (!closed && lostToNetwork(runCatching { Api.meetingSignal(meetingId, msg.to, msg.kind, msg.payload) }
                                .exceptionOrNull())) delay(2000)
                    }
                }
                // A failure here is ignored; the next applyMic or applyCam sends the flags again.
                runCatching { Api.meetingFlags(meetingId, mic, cam) }
                connecting = false
                // Can start offers to members who joined earlier, so it runs only after the sender
                // loop exists.
                applyState(join.state)
                // Polling starts from the cursor the join response returned.
                pollJob = scope.launch { pollLoop(join.base) }
            } catch (e: Exception) {
                // Every failure in the steps above lands here, including one from initRtc.
                error = e.message ?: "加入会议失败"
                connecting = false
            }
        }
    }

    /**
     * Null until initRtc runs; createPeer uses !!, so peers cannot be built before start reaches
     * initRtc.
     */
    private var factory: PeerConnectionFactory? = null
    private var audioSource: AudioSource? = null
    private var audioTrack: AudioTrack? = null
    internal var camSource: VideoSource? = null
    internal var camTrack: VideoTrack? = null
    internal var camHelper: SurfaceTextureHelper? = null
    internal var camCapturer: CameraVideoCapturer? = null
    internal var screenSource: VideoSource? = null
    internal var screenTrack: VideoTrack? = null
    internal var screenHelper: SurfaceTextureHelper? = null
    internal var screenCapturer: ScreenCapturerAndroid? = null
    private val audioMgr = app.getSystemService(Context.AUDIO_SERVICE) as AudioManager
    /**
     * Saved in initRtc and restored by close.
     */
    private var oldMode = AudioManager.MODE_NORMAL

    private fun initRtc(micOk: Boolean) {
        // inited lives in the companion object, so the global WebRTC initialization runs once per
        // process and not once per session.
        if (!inited) {
            PeerConnectionFactory.initialize(
                PeerConnectionFactory.InitializationOptions.builder(app)
                    .createInitializationOptions()
            )
            inited = true
        }
        // A new EGL context per session, shared by the codec factories and both
        // SurfaceTextureHelpers, and released last in close.
        egl = EglBase.create()
        val f = PeerConnectionFactory.builder()
            .setVideoEncoderFactory(DefaultVideoEncoderFactory(egl.eglBaseContext, true, true))
            .setVideoDecoderFactory(DefaultVideoDecoderFactory(egl.eglBaseContext))
            .createPeerConnectionFactory()
        factory = f
        audioSource = f.createAudioSource(MediaConstraints())
        // The microphone track is enabled only when permission was granted; mic then reports that
        // same value.
        audioTrack = f.createAudioTrack("a0", audioSource).apply { setEnabled(micOk) }
        mic = micOk
        camSource = f.createVideoSource(false)
        // The camera track exists from the start but stays disabled; applyCam later feeds
        // camSource from a capturer.
        camTrack = f.createVideoTrack("v0", camSource).apply { setEnabled(false) }
        // 通话期间切到通信模式并打开扬声器
        oldMode = audioMgr.mode
        // Communication mode plus the speakerphone is the audio routing used for the whole call
        // until close restores it.
        audioMgr.mode = AudioManager.MODE_IN_COMMUNICATION
        audioMgr.isSpeakerphoneOn = true
    }

    /* ---------- 轮询 ---------- */

    internal suspend fun pollLoop(firstSince: Int) {
        var since = firstSince
        // The sh string from each response is sent back unchanged with the next poll.
        var sh = ""
        while (coroutineContext.isActive && !closed) {
            try {
                val r = Api.meetingPoll(meetingId, since, sh, 20)
                // Both cursors advance only when a poll succeeds, so a failed poll is repeated
                // with the same values.
                since = r.last; sh = r.sh
                state = r.state
                applyState(r.state)
                // Each signal is handled on its own, so a malformed payload is skipped without
                // losing the ones after it.
                r.signals.forEach { runCatching { handleSignal(it) } }
            } catch (e: GoneException) {
                ended = true
                return
            } catch (e: AuthException) {
                ended = true
                return
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // 其他错误：等 2 秒重试
                delay(2000)
            }
        }
    }

    /** 依快照调和 Peer 生命周期：新成员且对方序号更小 → 由本端发起 offer；成员消失或重入 → 清理旧 Peer */
    internal fun applyState(st: MState) {
        // Stored even when the meeting has ended, so lastState always holds the most recent
        // snapshot.
        lastState = st
        // An ended meeting leaves the peers untouched; close releases them.
        if (st.status != 1) {
            ended = true
            return
        }
        title = st.title
        // Example: with mySeq 5, a member with seq 3 and no peer gets startOffer below; a member
        // with seq 8 is left alone until its offer arrives.
        val byId = st.members.associateBy { it.id }
        // 清理已离开或序列号变化（重入）的 Peer
        for ((uid, p) in peers.entries.toList()) {
            // A member who left gives null, which never equals p.seq; a member who rejoined comes
            // back with a new seq, and either way the old connection is closed.
            if (byId[uid]?.seq != p.seq) closePeer(uid)
        }
        // 清理视频轨映射
        camTracks.keys.toList().forEach { if (it !in byId) camTracks.remove(it) }
        // Screen tracks of members no longer present are dropped, just as camera tracks are above.
        screenTracks.keys.toList().forEach { if (it !in byId) screenTracks.remove(it) }
        // 先入会的成员（序号更小）由本端主动 offer
        st.members.forEach { m ->
            if (m.id != me.id && m.seq < mySeq && !peers.containsKey(m.id)) startOffer(m)
        }
    }

    /* ---------- Peer 建立 ---------- */

    private fun createPeer(uid: Int, seq: Int, initiator: Boolean): Peer {
        val cfg = PeerConnection.RTCConfiguration(iceServers).apply {
            // Unified Plan is required for addTransceiver and for the numeric mids that onTrack
            // reads.
            sdpSemantics = PeerConnection.SdpSemantics.UNIFIED_PLAN
            continualGatheringPolicy = PeerConnection.ContinualGatheringPolicy.GATHER_CONTINUALLY
        }
        val peer = Peer(uid, seq, initiator)
        // factory!! throws if initRtc has not run.
        val pc = factory!!.createPeerConnection(cfg, object : PeerConnection.Observer {
            override fun onSignalingChange(s: PeerConnection.SignalingState?) {}
            override fun onIceConnectionChange(s: PeerConnection.IceConnectionState?) {
                if (s == PeerConnection.IceConnectionState.FAILED && !closed) {
                    // 连接失败：丢弃该 Peer，按最近状态重新协商
                    scope.launch {
                        // The identity check makes a late FAILED event from a connection that was
                        // already replaced do nothing.
                        if (peers[uid] === peer) {
                            closePeer(uid)
                            // Rerunning the snapshot offers again only when the remote seq is
                            // smaller; otherwise this side waits for the remote member to offer.
                            lastState?.let { applyState(it) }
                        }
                    }
                }
            }
            override fun onIceConnectionReceivingChange(b: Boolean) {}
            override fun onIceGatheringChange(s: PeerConnection.IceGatheringState?) {}
            // Each candidate is tagged with mySeq so the receiver can drop candidates that belong
            // to an older connection.
            override fun onIceCandidate(c: IceCandidate?) {
                c ?: return
                sendQ.trySend(
                    SigMsg(
                        uid, "ice",
                        JSONObject().put("s", mySeq).put("mid", c.sdpMid)
                            .put("m", c.sdpMLineIndex).put("c", c.sdp).toString(),
                    )
                )
            }
            override fun onIceCandidatesRemoved(c: Array<out IceCandidate>?) {}
            override fun onAddStream(s: MediaStream?) {}
            override fun onRemoveStream(s: MediaStream?) {}
            override fun onDataChannel(d: DataChannel?) {}
            override fun onRenegotiationNeeded() {}
            override fun onTrack(t: RtpTransceiver?) {
                t ?: return
                // Example: mid "2" maps to index 2, the screen; when mid is not a number, the
                // transceiver's position in the list is used.
                val idx = t.mid?.toIntOrNull() ?: peer.pc.transceivers.indexOf(t)
                val track = t.receiver.track()
                // Launched in scope so the Compose maps change outside the WebRTC callback thread.
                if (track is VideoTrack) scope.launch {
                    // 收发器顺序：0 音频，1 相机，2 投屏
                    if (idx == 2) screenTracks[uid] = track else camTracks[uid] = track
                }
            }
        })!!
        // pc is assigned only after createPeerConnection returns, but onTrack reads peer.pc, so it
        // must be set before any track event arrives.
        peer.pc = pc
        peers[uid] = peer
        // 回放早到的同 seq 候选
        early.remove(uid)?.filter { it.first == seq }?.forEach { peer.pending.add(it.second) }
        return peer
    }

    private fun startOffer(m: MMember) {
        val peer = createPeer(m.id, m.seq, initiator = true)
        val pc = peer.pc
        // One sendrecv init is shared by all three transceivers.
        val rx = RtpTransceiver.RtpTransceiverInit(RtpTransceiver.RtpTransceiverDirection.SEND_RECV)
        // The order audio, camera, screen fixes mids 0, 1 and 2, which onTrack on the remote side
        // relies on.
        peer.audioS = pc.addTransceiver(MediaStreamTrack.MediaType.MEDIA_TYPE_AUDIO, rx).sender
        peer.camS = pc.addTransceiver(MediaStreamTrack.MediaType.MEDIA_TYPE_VIDEO, rx).sender
        peer.screenS = pc.addTransceiver(MediaStreamTrack.MediaType.MEDIA_TYPE_VIDEO, rx).sender
        // Tracks are attached before createOffer so the offer already carries the current camera
        // and screen state.
        attachLocal(peer)
        pc.createOffer(object : SdpObserver {
            override fun onCreateSuccess(sdp: SessionDescription?) {
                sdp ?: return
                // The offer is sent only after it is set as the local description, so the answer
                // can never arrive before it.
                pc.setLocalDescription(object : SdpObserver {
                    override fun onCreateSuccess(p0: SessionDescription?) {}
                    override fun onCreateFailure(p0: String?) {}
                    override fun onSetSuccess() {
                        sendQ.trySend(
                            SigMsg(m.id, "offer",
                                JSONObject().put("s", mySeq).put("sdp", sdp.description).toString())
                        )
                    }
                    override fun onSetFailure(p0: String?) {}
                }, sdp)
            }
            override fun onCreateFailure(p0: String?) {}
            override fun onSetSuccess() {}
            override fun onSetFailure(p0: String?) {}
        }, MediaConstraints())
    }

    internal fun attachLocal(p: Peer) {
        p.audioS?.setTrack(audioTrack, false)
        p.camS?.setTrack(camTrack, false)
        // Without an active share, the screen sender carries no track.
        p.screenS?.setTrack(if (sharing) screenTrack else null, false)
    }

    private fun onOffer(from: Int, j: JSONObject) {
        val fromSeq = j.getInt("s")
        // An offer always replaces any existing connection with that user, even one that is still
        // being set up.
        closePeer(from)                       // 重入：丢旧 PeerConnection 重建
        // The offerer's seq becomes the peer's seq, which later answers and ICE messages must
        // match.
        val peer = createPeer(from, fromSeq, initiator = false)
        val pc = peer.pc
        // The remote offer's transceivers take the local tracks (sendrecv) before the answer is
        // created; without that the answer would be receive-only.
        pc.setRemoteDescription(RemoteOfferSdpObserver(peer, pc, this, from),
            SessionDescription(SessionDescription.Type.OFFER, j.getString("sdp")))
    }

    private fun onAnswer(from: Int, j: JSONObject) {
        // An answer for a user without a peer is ignored.
        val peer = peers[from] ?: return
        // A stale answer from an older connection of the same user is dropped.
        if (peer.seq != j.getInt("s")) return
        peer.pc.setRemoteDescription(object : SdpObserver {
            override fun onCreateSuccess(p0: SessionDescription?) {}
            override fun onCreateFailure(p0: String?) {}
            override fun onSetSuccess() {
                // remoteSet must be true before flushIce runs, or candidates arriving afterwards
                // would sit in pending forever.
                peer.remoteSet = true
                flushIce(peer)
            }
            override fun onSetFailure(p0: String?) {}
        }, SessionDescription(SessionDescription.Type.ANSWER, j.getString("sdp")))
    }

    // 早到候选：到达时 PeerConnection 可能尚未创建（或被替换为新 seq）。按 (s, 候选) 暂存，
    // createPeer 创建时按 seq 匹配回放，旧 seq 候选自然丢弃。
    private val early = ConcurrentHashMap<Int, MutableList<Pair<Int, IceCandidate>>>()

    /** ice：Peer 已就绪且 seq 匹配 → 添加或等 remoteSet 后添加；否则暂存到 early */
    private fun onIce(from: Int, j: JSONObject) {
        // Candidates are matched to a connection by the sender's seq, not just by user id.
        val seq = j.getInt("s")
        val c = IceCandidate(j.optString("mid"), j.getInt("m"), j.getString("c"))
        val peer = peers[from]
        when {
            // The lock pairs with flushIce: a candidate either sees remoteSet and is added
            // directly, or enters pending before the flush empties it.
            peer != null && peer.seq == seq -> synchronized(peer) {
                if (peer.remoteSet) peer.pc.addIceCandidate(c) else peer.pending.add(c)
            }
            else -> early.getOrPut(from) { mutableListOf() }.add(seq to c)
        }
    }

    /**
     * Adds the buffered candidates and empties the list under the same lock that onIce uses.
     */
    internal fun flushIce(p: Peer) = synchronized(p) {
        p.pending.forEach { p.pc.addIceCandidate(it) }
        p.pending.clear()
    }

    /**
     * Safe to call when there is no peer for uid; only the track maps are cleared then.
     */
    internal fun closePeer(uid: Int) {
        peers.remove(uid)?.let {
            // Close and dispose errors are ignored so that the track cleanup below still runs.
            runCatching { it.pc.close(); it.pc.dispose() }
        }
        scope.launch {
            camTracks.remove(uid)
            screenTracks.remove(uid)
        }
    }

    /* ---------- 信令分发 ---------- */

    private fun handleSignal(s: Signal) {
        // Unknown kinds are ignored.
        when (s.kind) {
            "offer" -> onOffer(s.from, JSONObject(s.payload))
            "answer" -> onAnswer(s.from, JSONObject(s.payload))
            "ice" -> onIce(s.from, JSONObject(s.payload))
            "board", "bundo", "bclear" -> applyBoard(s.kind, s.payload)
        }
    }

    /**
     * Used both for the join history and for live signals, so both apply the same rules.
     */
    private fun applyBoard(kind: String, payload: String) {
        when (kind) {
            "board" -> strokes.add(BoardStroke.parse(payload))
            "bundo" -> if (strokes.isNotEmpty()) strokes.removeAt(strokes.lastIndex)
            "bclear" -> strokes.clear()
        }
    }

    /* ---------- 媒体控制 ---------- */

    fun applyMic(on: Boolean) {
        mic = on
        audioTrack?.setEnabled(on)
        // Sends both flags, so the server always receives the current cam value along with mic.
        scope.launch { runCatching { Api.meetingFlags(meetingId, mic, cam) } }
    }

    fun applyCam(on: Boolean) {
        // 相机启停可能较慢，放到默认调度器，避免阻塞主线程
        scope.launch(Dispatchers.Default) {
            if (on) {
                // Prefers the first front-facing camera, falls back to the first camera, and
                // treats an enumeration error as no camera.
                val cap = try {
                    Camera2Enumerator(app).deviceNames.firstOrNull {
                        Camera2Enumerator(app).isFrontFacing(it)
                    } ?: Camera2Enumerator(app).deviceNames.firstOrNull()
                } catch (e: Exception) { null }
                if (cap == null) {
                    error = "没有可用的摄像头"
                    return@launch
                }
                val c = Camera2Enumerator(app).createCapturer(cap, object : CameraVideoCapturer.CameraEventsHandler {
                    override fun onCameraError(err: String?) {
                        error = "摄像头错误：$err"
                        cam = false
                    }
                    override fun onCameraDisconnected() { cam = false }
                    override fun onCameraFreezed(err: String?) {}
                    override fun onCameraOpening(cn: String?) {}
                    override fun onFirstFrameAvailable() {}
                    override fun onCameraClosed() {}
                })
                // Frames reach camTrack through camSource's observer, so the track created in
                // initRtc is reused and not recreated.
                val helper = SurfaceTextureHelper.create("cam", egl.eglBaseContext)
                c.initialize(helper, app, camSource!!.capturerObserver)
                // Requests 640×480 at 24 fps.
                c.startCapture(640, 480, 24)
                camCapturer = c
                camHelper = helper
                camTrack?.setEnabled(true)
                localCam = camTrack
                cam = true
                // Existing peers get the camera track here; peers created later pick it up through
                // attachLocal.
                for (peer in peers.values) peer.camS?.setTrack(camTrack, false)
            } else {
                // 先撤销发送的视频轨，让画面立即消失
                cam = false
                // Detaching from every sender comes first, so remote views lose the picture before
                // the slower release below.
                for (peer in peers.values) peer.camS?.setTrack(null, false)
                localCam = null
                // 再做较慢的释放/销毁
                withContext(Dispatchers.Default) {
                    camTrack?.setEnabled(false)
                    runCatching { camCapturer?.stopCapture() }
                    runCatching { camCapturer?.dispose() }
                    runCatching { camHelper?.dispose() }
                }
                // Clearing these lets a later applyCam(true) create a fresh capturer and helper.
                camCapturer = null
                camHelper = null
            }
            // Reports the final cam value, which stays false when no camera was found.
            runCatching { Api.meetingFlags(meetingId, mic, cam) }
        }
    }

    /**
     * Does nothing when the camera is not capturing.
     */
    fun switchCamera() {
        camCapturer?.switchCamera(object : CameraVideoCapturer.CameraSwitchHandler {
            override fun onCameraSwitchDone(front: Boolean) {
                frontFacing = front
            }
            override fun onCameraSwitchError(p0: String?) {}
        })
    }

    fun applySpeaker(on: Boolean) {
        speaker = on
        // Changes routing right away; close later turns the speakerphone off whatever this set.
        audioMgr.isSpeakerphoneOn = on
    }

    /* ---------- 投屏（ScreenCapturerAndroid） ---------- */

    /** 申请演示锁：成功返回 null，失败返回错误信息 */
    suspend fun lockPresent(type: String): String? {
        // Returns the exception's message, or a fallback text, instead of throwing.
        return try {
            Api.meetingPresent(meetingId, type)
            null
        } catch (e: Exception) {
            e.message ?: "操作失败"
        }
    }

    suspend fun unlock() {
        // Presenting type "none" releases the lock; failures are ignored.
        runCatching { Api.meetingPresent(meetingId, "none") }
    }

    suspend fun beginScreen(data: Intent) {
        try {
            // 先提升为 mediaProjection 前台服务，再开始采集
            MeetingService.start(app, true)
            // Waits up to 25 × 100 ms = 2.5 s for the service to report its screen foreground
            // state, then goes on either way.
            repeat(25) {
                if (!MeetingService.screenFg) delay(100)
            }
            val f = factory ?: return
            // When the system stops the projection during a share, the same cleanup as a user stop
            // runs.
            val cap = ScreenCapturerAndroid(data, object : MediaProjection.Callback() {
                override fun onStop() { if (sharing) scope.launch { stopScreen() } }
            })
            screenCapturer = cap
            screenSource = f.createVideoSource(true)
            screenHelper = SurfaceTextureHelper.create("scr", egl.eglBaseContext)
            cap.initialize(screenHelper, app, screenSource!!.capturerObserver)
            // 分辨率上限 1280、像素向下取偶
            val dm = app.resources.displayMetrics
            // Example: a 1080×2400 display gives k = 1280/2400 ≈ 0.533, so w = 576 and h = 1280; a
            // 720×1280 display keeps k = 1.
            val k = minOf(1f, 1280f / maxOf(dm.widthPixels, dm.heightPixels))
            val w = ((dm.widthPixels * k).toInt()) / 2 * 2
            val h = ((dm.heightPixels * k).toInt()) / 2 * 2
            // Frame rate 15.
            cap.startCapture(w, h, 15)
            screenTrack = f.createVideoTrack("s0", screenSource).apply { setEnabled(true) }
            sharing = true
            // Existing peers start receiving the screen track; new peers pick it up through
            // attachLocal.
            for (p in peers.values) p.screenS?.setTrack(screenTrack, false)
        } catch (e: Exception) {
            // 采集失败：提示并清理
            error = "投屏失败：${e.message}"
            // Releases whatever was created before the failure and falls back to the
            // microphone-only service.
            stopScreen()
        }
    }

    suspend fun stopScreen() {
        // Captured before the reset so the unlock below still knows whether a share was running.
        val was = sharing
        sharing = false
        // Senders are detached before capture stops, so no peer keeps a disposed track.
        for (p in peers.values) p.screenS?.setTrack(null, false)
        withContext(Dispatchers.Default) {   // 投屏采集停止可阻塞，移出主线程
            runCatching { screenCapturer?.stopCapture() }
            runCatching { screenCapturer?.dispose() }
            runCatching { screenTrack?.dispose() }
            runCatching { screenSource?.dispose() }
            runCatching { screenHelper?.dispose() }
        }
        screenCapturer = null
        screenTrack = null
        screenSource = null
        screenHelper = null
        // Also unlocks when the server still lists this user as presenter, even though no local
        // share was running.
        if (was || state?.presenterId == me.id) unlock()
        // After close, the foreground service stays stopped.
        if (!closed) MeetingService.start(app, false)   // 退回纯麦克风前台服务
    }

    /* ---------- 白板 ---------- */

    suspend fun startBoard(): String? {
        // Local strokes are cleared only when the lock was granted.
        val err = lockPresent("board")
        if (err == null) strokes.clear()
        return err
    }

    suspend fun stopBoard() {
        unlock()
    }

    private fun sendBoard(kind: String, payload: String) {
        sendQ.trySend(SigMsg(0, kind, payload))   // 目标 0：发给所有成员
    }

    fun drawStroke(s: BoardStroke) {
        // Added locally first; the stroke is sent to everyone through target 0.
        strokes.add(s)
        sendBoard("board", s.toJson())
    }

    fun undo() {
        // The bundo signal is sent even when there was nothing to undo locally.
        if (strokes.isNotEmpty()) strokes.removeAt(strokes.lastIndex)
        sendBoard("bundo", "{}")
    }

    fun clearBoard() {
        strokes.clear()
        // An empty payload is enough because applyBoard ignores it for bclear.
        sendBoard("bclear", "")
    }

    /* ---------- 结束/退出 ---------- */

    suspend fun endForAll() {
        // Failures are ignored; the end itself is observed through the poll status.
        runCatching { Api.meetingEnd(meetingId) }
    }

    /**
     * Checked by the sender retry loop, pollLoop, the ICE failure handler and stopScreen.
     */
    internal var closed = false

    /**
     * 关闭会议。立即恢复系统音频并停止前台服务；
     * 离会通知与 RTC/采集资源释放在后台进行。
     */
    fun close() {
        // Only the first call does anything.
        if (closed) return
        closed = true
        pollJob?.cancel()
        // After this, trySend calls fail, and the sender loop stops once the queued messages are
        // drained.
        sendQ.close()
        // 1) 立即恢复系统音频（扬声器/模式）
        runCatching {
            audioMgr.isSpeakerphoneOn = false
            audioMgr.mode = oldMode
        }
        // Stopped right away, while the resources are released afterwards in the background.
        MeetingService.stop(app)
        // Captured now because sharing can change before the background release runs.
        val sharingSnap = sharing

        // 2) 离会通知与资源释放放到全局 scope，不随调用方 scope 取消
        GlobalScope.launch(Dispatchers.Default) {
            runCatching { Api.meetingLeave(meetingId) }      // 通知后端离会
            delay(600)                                       // 稍候再断开连接
            // Connections are closed before the tracks and sources they may still reference are
            // disposed.
            for (p in peers.values) runCatching { p.pc.close(); p.pc.dispose() }
            peers.clear()
            runCatching { camCapturer?.stopCapture() }
            runCatching { camCapturer?.dispose() }
            // The screen capturer is stopped only when a share was active at close.
            if (sharingSnap) {
                runCatching { screenCapturer?.stopCapture() }
                runCatching { screenCapturer?.dispose() }
            }
            runCatching { camTrack?.dispose() }
            runCatching { camSource?.dispose() }
            runCatching { camHelper?.dispose() }
            runCatching { screenTrack?.dispose() }
            runCatching { screenSource?.dispose() }
            runCatching { screenHelper?.dispose() }
            runCatching { audioTrack?.dispose() }
            runCatching { audioSource?.dispose() }
            // The factory is disposed after every track and source it created.
            runCatching { factory?.dispose() }
            // The EGL context goes last, after the helpers and codec factories that use it.
            runCatching { egl.release() }
        }
    }

    companion object {
        /**
         * Per process, so sessions created later skip the global initialization.
         */
        private var inited = false
    }

}
