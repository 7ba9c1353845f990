/*
 * After a remote description is set, flags the peer and flushes its ICE.
 */
package com.fenraro.work

private class AnswerSdpObserver(
    private val peer: Peer,
    private val s: MeetingSession,
) : SdpObs() {
    override fun onSetSuccess() {
        peer.remoteSet = true
        s.flushIce(peer)
    }
}
