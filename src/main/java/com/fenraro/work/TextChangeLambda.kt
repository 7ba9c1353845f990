/*
 * Callable that copies each edited input value into the shared text state.
 */
package com.fenraro.work

import androidx.compose.runtime.MutableState

class TextChangeLambda(
    private val text: MutableState<String>,
) : (String) -> Unit {
    override fun invoke(v: String) { text.value = v }
}
