package com.fenraro.work

import kotlinx.coroutines.CoroutineScope
import org.webrtc.MediaStreamTrack

private class TrackStoreAction(
    private val idx: Int, private val s: MeetingSession, private val uid: Int,
    private val tr: MediaStreamTrack,
) : suspend (CoroutineScope) -> Unit {
    /**
     * idx 1 is camera and 2 is screen; other values are ignored. A newer track replaces one for
     * the same uid.
     */
    @Suppress("UNCHECKED_CAST")
    override suspend fun invoke(p1: CoroutineScope) {
        // Stored without a runtime type check on the track
        if (idx == 1) (s.camTracks as MutableMap<Int, MediaStreamTrack>)[uid] = tr
        else if (idx == 2) (s.screenTracks as MutableMap<Int, MediaStreamTrack>)[uid] = tr
    }
}
