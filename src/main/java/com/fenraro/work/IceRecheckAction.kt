/*
 * Closes uid's peer if it is still the same instance, waits 1.5 s, then reapplies the last state
 * unless the session closed.
 */
package com.fenraro.work

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay

private class IceRecheckAction(
    private val s: MeetingSession, private val uid: Int, private val peer: Peer,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        if (s.peers[uid] === peer) s.closePeer(uid)
        delay(1500)
        s.lastState?.let { if (!s.closed) s.applyState(it) }
    }
}
