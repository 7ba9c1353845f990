/*
 * Callback that first closes the confirmation dialog, then asks AiStore to start a new chat with
 * the given context.
 */
package com.fenraro.work

import android.content.Context
import androidx.compose.runtime.MutableState

// 「开启新对话」：关闭确认框并开启新对话
class AiNewChatAction(
    private val ctx: Context,
    private val confirmNewState: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        confirmNewState.value = false // 关闭弹框
        AiStore.newChat(ctx)
    }
}
