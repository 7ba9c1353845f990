package com.fenraro.work

import org.json.JSONObject
import org.webrtc.MediaConstraints
import org.webrtc.PeerConnection
import org.webrtc.RtpTransceiver
import org.webrtc.SessionDescription

private class OfferSdpObserver(
    private val peer: Peer, private val pc: PeerConnection,
    private val s: MeetingSession, private val from: Int,
) : SdpObs() {
    override fun onSetSuccess() {
        peer.remoteSet = true
        // Transceiver order is fixed: 0 audio, 1 camera, 2 screen. All send and receive.
        pc.transceivers.forEachIndexed { i, t ->
            t.direction = RtpTransceiver.RtpTransceiverDirection.SEND_RECV
            when (i) {
                0 -> peer.audioS = t.sender
                1 -> peer.camS = t.sender
                2 -> peer.screenS = t.sender
            }
        }
        // Local tracks are attached before the answer is created.
        s.attachLocal(peer)
        s.flushIce(peer)
        pc.createAnswer(object : SdpObs() {
            override fun onCreateSuccess(d: SessionDescription?) {
                d ?: return
                pc.setLocalDescription(SdpObs(), d)
                // trySend's result is ignored, so an answer that cannot be queued is lost.
                s.sendQ.trySend(
                    SigMsg(
                        from, "answer",
                        JSONObject().put("s", s.mySeq).put("sdp", d.description).toString()
                    )
                )
            }
        }, MediaConstraints())
    }
}
