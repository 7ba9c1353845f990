/*
 * Input change callback that writes each new text into the shared text state.
 */
package com.fenraro.work

import androidx.compose.runtime.MutableState

// 把输入改动写回 textState
class AiTextChanged(private val textState: MutableState<String>) : (String) -> Unit {
    override fun invoke(it: String) {
        textState.value = it
    }
}
