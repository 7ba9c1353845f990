/*
 * Send handler that posts the typed input as a text message and empties the input field.
 */
package com.fenraro.work

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import kotlinx.coroutines.CoroutineScope

class SendTextLambda(
    private val text: MutableState<String>,
    private val scope: CoroutineScope,
    private val conv: OpenConv,
    private val msgs: SnapshotStateList<Msg>,
    private val ctx: Context,
    private val busyText: MutableState<String?>,
    private val prog: MutableState<Float?>,
) : () -> Unit {
    override fun invoke() {
        val t = text.value.trim()
        // The trimmed text is captured first, so clearing the field cannot lose it. For example, "
        // hi " is sent as "hi".
        text.value = ""
        send(scope, conv, msgs, ctx, busyText, prog, "text", null, "", 0, t)
    }
}
