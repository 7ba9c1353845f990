/*
 * When the media projection stops, launches stopScreen in the session's coroutine scope.
 */
package com.fenraro.work

import android.media.projection.MediaProjection
import kotlinx.coroutines.launch

private class ScreenCapCallback(private val s: MeetingSession) : MediaProjection.Callback() {
    override fun onStop() {
        s.scope.launch { s.stopScreen() }
    }
}
