/*
 * Turns the session's local camera on or off, then reports the current mic and camera flags to the
 * server. Turning on builds the capturer only the first time, preferring a front-facing device,
 * and starts capture at 640x480, 20 fps; turning off stops capture and disables the track. Any
 * exception sets the session error and returns early, so session.cam keeps its old value and no
 * flags are sent.
 */
package com.fenraro.work

import kotlinx.coroutines.CoroutineScope
import org.webrtc.Camera2Enumerator
import org.webrtc.SurfaceTextureHelper

private class ApplyCamAction(
    private val on: Boolean, private val session: MeetingSession,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        try {
            if (on) {
                if (session.camCapturer == null) {
                    val en = Camera2Enumerator(session.app)
                    val name = en.deviceNames.firstOrNull { en.isFrontFacing(it) }
                        ?: en.deviceNames.firstOrNull() ?: throw IllegalStateException("没有可用摄像头")
                    session.camCapturer = en.createCapturer(name, null)
                    session.camHelper =
                        SurfaceTextureHelper.create("cam", session.egl.eglBaseContext)
                    // camSource must already exist, or the !! throws and is reported as a camera
                    // error.
                    session.camCapturer!!.initialize(
                        session.camHelper,
                        session.app,
                        session.camSource!!.capturerObserver
                    )
                    session.frontFacing = en.isFrontFacing(name)
                }
                MeetingService.start(session.app, session.sharing)
                session.camCapturer!!.startCapture(640, 480, 20)
                session.camTrack?.setEnabled(true)
                session.localCam = session.camTrack
            } else {
                // A failing stop is swallowed, so the track is still disabled and localCam
                // cleared.
                runCatching { session.camCapturer?.stopCapture() }
                session.camTrack?.setEnabled(false)
                session.localCam = null
            }
            session.cam = on
        } catch (e: Exception) {
            session.error = "摄像头打开失败：${e.message}"
            return
        }
        // A failure to report the flags is swallowed.
        runCatching {
            Api.meetingFlags(
                session.meetingId,
                session.mic,
                session.cam
            )
        }
    }
}
