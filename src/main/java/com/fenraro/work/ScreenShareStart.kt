/*
 * Handles the screen-share control, mirroring BoardShareStart with board and screen swapped. The
 * caller stops their own share, is refused while they show a board or another participant
 * presents, or else lockPresent is called with "screen" before the system capture prompt is
 * launched.
 */
package com.fenraro.work

import android.content.Context
import android.content.Intent
import android.media.projection.MediaProjectionManager
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.ActivityResult
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class ScreenShareStart(
    private val iPresent: Boolean,
    private val presenterType: String?,
    private val scope: CoroutineScope,
    private val ctx: Context,
    private val presenterId: Int,
    private val presenterName: String,
    private val session: MeetingSession,
    private val projection: ManagedActivityResultLauncher<Intent, ActivityResult>,
) : () -> Unit {
    override fun invoke() {
        // A caller showing a board is told to close it first; a caller already sharing their
        // screen falls through to stopping it.
        if (iPresent && presenterType != "screen") {
            ctx.toast("请先关闭白板")
        } else if (iPresent) {
            scope.launch { session.stopScreen() }
        } else if (presenterId != 0) {
            // Any presenterType other than "board" is described as screen casting.
            ctx.toast("$presenterName 正在${if (presenterType == "board") "使用白板" else "投屏"}，请等对方结束")
        } else {
            scope.launch {
                // A non-null result is an error message; otherwise ask the system for screen capture
                session.lockPresent("screen")?.let { ctx.toast(it); return@launch }
                // Capture starts only if the user accepts this prompt, and projection's result
                // callback handles the outcome.
                val mpm =
                    ctx.getSystemService(Context.MEDIA_PROJECTION_SERVICE)
                        as MediaProjectionManager
                projection.launch(mpm.createScreenCaptureIntent())
            }
        }
    }
}
