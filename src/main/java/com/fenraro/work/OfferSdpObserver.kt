/*
 * Two SDP observers cover both sides of a negotiation: one answers an incoming offer once it is
 * set, the other finishes an outgoing offer. Each sets the local description, then puts the SDP
 * and the session's mySeq as JSON on sendQ, addressed to the other member, for the signal loop to
 * send.
 */
package com.fenraro.work

import org.json.JSONObject
import org.webrtc.MediaConstraints
import org.webrtc.PeerConnection
import org.webrtc.RtpTransceiver
import org.webrtc.SessionDescription

// Answers a remote offer once it is set: attaches local tracks, then creates and queues the answer.
internal class RemoteOfferSdpObserver(
    private val peer: Peer, private val pc: PeerConnection,
    private val s: MeetingSession, private val from: Int,
) : SdpObs() {
    override fun onSetSuccess() {
        peer.remoteSet = true
        // Transceivers are mapped by position: index 0 is audio, 1 camera and 2 screen, and any
        // others only get SEND_RECV.
        pc.transceivers.forEachIndexed { i, t ->
            t.direction = RtpTransceiver.RtpTransceiverDirection.SEND_RECV
            when (i) {
                0 -> peer.audioS = t.sender
                1 -> peer.camS = t.sender
                2 -> peer.screenS = t.sender
            }
        }
        // Senders are recorded before local tracks are attached, and createAnswer runs only after
        // both steps.
        s.attachLocal(peer)
        s.flushIce(peer)
        pc.createAnswer(object : SdpObs() {
            override fun onCreateSuccess(d: SessionDescription?) {
                // A null description is ignored, so nothing is queued.
                d ?: return
                pc.setLocalDescription(SdpObs(), d)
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

// Applies the created offer locally and queues it for signalling to the member.
internal class OfferSdpObserver(private val pc: PeerConnection, private val session: MeetingSession, private val member: MMember) : SdpObs() {
    override fun onCreateSuccess(d: SessionDescription?) {
        val desc = d?:return; pc.setLocalDescription(SdpObs(), desc)
        session.sendQ.trySend(SigMsg(member.id, "offer", JSONObject().put("s", session.mySeq).put("sdp", desc.description).toString()))
    }
}
