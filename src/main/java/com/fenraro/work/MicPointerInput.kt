/*
 * Hooks press-and-hold voice recording onto a pointer input. Each press is handed to a fresh
 * MicPressSuspend built from the same shared recorder, state and conversation.
 */
package com.fenraro.work

import android.content.Context
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.foundation.gestures.detectTapGestures
import kotlinx.coroutines.CoroutineScope

class MicPointerInput(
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
    /**
     * detectTapGestures keeps looping over gestures, so this call suspends while the pointer input
     * is active. onPress runs with the PressGestureScope as its receiver, passed on as this.
     */
    suspend operator fun invoke(ps: PointerInputScope) = ps.detectTapGestures(
        onPress = { offset ->
            MicPressSuspend(ctx, micPerm, recorder, recording, scope, conv, msgs, busyText, prog)(this, offset)
        }
    )
}
