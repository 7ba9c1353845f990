package com.fenraro.work

import kotlinx.coroutines.CoroutineScope

private class SignalLoopAction(private val s: MeetingSession) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(p1: CoroutineScope) {
        // Runs until sendQ is closed, sending one message at a time in queue order.
        for (m in s.sendQ) {
            try {
                Api.meetingSignal(
                    s.meetingId,
                    m.to,
                    m.kind,
                    m.payload
                )
            } catch (e: Exception) {
                // A failed send is dropped; the loop keeps draining the queue
            }
        }
    }
}
