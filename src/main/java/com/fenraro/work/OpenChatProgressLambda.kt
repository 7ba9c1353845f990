/*
 * Callable that stores each reported progress fraction in the shared progress state.
 */
package com.fenraro.work

import androidx.compose.runtime.MutableState

class OpenChatProgressLambda(
    private val prog: MutableState<Float?>,
) : (Float) -> Unit {
    override fun invoke(p: Float) { prog.value = p }
}
