/*
 * Send callback that forwards the context and the mutable text and pending-attachment states
 * themselves, not their current values, to doSend.
 */
package com.fenraro.work

import android.content.Context
import androidx.compose.runtime.MutableState

// 发送：调用 doSend(ctx, textState, pendingState)
class AiSendAction(
    private val ctx: Context,
    private val textState: MutableState<String>,
    private val pendingState: MutableState<AiPending?>,
) : () -> Unit {
    override fun invoke() {
        doSend(ctx, textState, pendingState)
    }
}
