package com.fenraro.work

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.gestures.PressGestureScope
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.geometry.Offset
import androidx.core.content.ContextCompat
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope

class MicPressSuspend(
    private val ctx: Context,
    private val micPerm: ManagedActivityResultLauncher<String, Boolean>,
    private val recorder: Recorder,
    private val recording: MutableState<Boolean>,
    private val scope: CoroutineScope,
    private val conv: OpenConv,
    private val msgs: SnapshotStateList<Msg>,
    private val busyText: MutableState<String?>,
    private val prog: MutableState<Float?>,
) {
    // Records while the press is held and sends the clip on release.
    suspend operator fun invoke(pressScope: PressGestureScope, offset: Offset) {
        // Without mic permission, ask for it and end this press; recording starts only on a later
        // press once it is granted.
        if (ContextCompat.checkSelfPermission(ctx, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            micPerm.launch(Manifest.permission.RECORD_AUDIO)
            return
        }
        VoicePlayer.stop()
        val started = recorder.start()
        if (!started) {
            toast(ctx, "录音失败")
            return
        }
        recording.value = true
        // Suspends until the finger lifts or the press is cancelled; either way recording stops
        // and any returned clip is sent. If this coroutine is cancelled instead (the button left
        // the screen mid-press), recording stops and the clip is dropped.
        try {
            pressScope.tryAwaitRelease()
        } catch (e: CancellationException) {
            recording.value = false; recorder.stop()?.first?.delete(); throw e
        }
        recording.value = false
        val r = recorder.stop()
        // A null result from stop means no clip to send, so the short-speech toast is shown
        // instead.
        if (r != null) {
            send(scope, conv, msgs, ctx, busyText, prog,
                "voice", r.first, "voice.m4a", r.second)
        } else {
            toast(ctx, "说话时间太短")
        }
    }
}
