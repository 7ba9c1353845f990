package com.fenraro.work

import org.json.JSONObject
import org.webrtc.PeerConnection
import org.webrtc.SessionDescription

// Applies the created offer locally and queues it for signalling to the member.
internal class OfferSdpObserver(private val pc: PeerConnection, private val session: MeetingSession, private val member: MMember) : SdpObs() {
    override fun onCreateSuccess(d: SessionDescription?) {
        // A null description ends here, so nothing is applied or queued.
        val desc = d?:return; pc.setLocalDescription(SdpObs(), desc)
        // trySend never suspends inside the callback; the payload pairs mySeq with the SDP text.
        session.sendQ.trySend(SigMsg(member.id, "offer", JSONObject().put("s", session.mySeq).put("sdp", desc.description).toString()))
    }
}
