/*
 * Stores a remote video track under its user id: index 1 goes to camTracks, 2 to screenTracks, and
 * any other index is ignored.
 */
package com.fenraro.work

import kotlinx.coroutines.CoroutineScope
import org.webrtc.VideoTrack

private class TrackStoreAction(
    private val idx: Int, private val s: MeetingSession, private val uid: Int,
    private val tr: VideoTrack,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        if (idx == 1) s.camTracks[uid] = tr
        else if (idx == 2) s.screenTracks[uid] = tr
    }
}
