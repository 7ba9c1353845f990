package com.fenraro.work

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay

private class SignalLoopAction(private val s: MeetingSession) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // Runs until sendQ is closed, sending one message at a time in queue order.
        for (m in s.sendQ) {
            // A send lost to the network is tried again every 2 s until the session closes; one
            // the server rejects is dropped, and the loop keeps draining the queue
            while (!s.closed) try {
                Api.meetingSignal(
                    s.meetingId,
                    m.to,
                    m.kind,
                    m.payload
                )
                break
            } catch (e: Exception) {
                if (lostToNetwork(e)) delay(2000) else break
            }
        }
    }
}
