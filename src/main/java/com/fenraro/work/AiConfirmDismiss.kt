/*
 * Dismiss callback for the new-chat confirmation dialog; invoking it sets the shared confirm flag
 * to false.
 */
package com.fenraro.work

import androidx.compose.runtime.MutableState

// 关闭新对话确认框
class AiConfirmDismiss(
    private val confirmNewState: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        confirmNewState.value = false
    }
}
