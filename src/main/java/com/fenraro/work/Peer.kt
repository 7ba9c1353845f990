/*
 * Per-peer WebRTC state: the connection, buffered ICE candidates, and the camera, screen and audio
 * senders.
 */
package com.fenraro.work

import org.webrtc.IceCandidate
import org.webrtc.PeerConnection
import org.webrtc.RtpSender

// ── 单个对端的连接状态 ──
internal class Peer(val uid: Int, val seq: Int, val initiator: Boolean) {
    lateinit var pc: PeerConnection
    val pending = mutableListOf<IceCandidate>()      // 早到的候选先于 setRemoteDescription 暂存
    /**
     * Volatile, so a write to this flag on one thread is visible to readers on other threads.
     */
    @Volatile var remoteSet = false
    var camS: RtpSender? = null                      // 摄像头视频发送端
    var screenS: RtpSender? = null                   // 屏幕共享视频发送端
    var audioS: RtpSender? = null                   // 麦克风音频发送端
}
