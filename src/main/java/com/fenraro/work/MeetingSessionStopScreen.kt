package com.fenraro.work

// Each release step runs on its own so one failure does not skip the rest; the helper's result is returned.
internal fun MeetingSession.releaseScreenResources() = runCatching { screenCapturer?.stopCapture() }.run { runCatching { screenCapturer?.dispose() }; runCatching { screenTrack?.dispose() }; runCatching { screenSource?.dispose() }; runCatching { screenHelper?.dispose() } }
