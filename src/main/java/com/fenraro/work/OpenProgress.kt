/*
 * Callable that writes each reported progress fraction into the given state.
 */
package com.fenraro.work

import androidx.compose.runtime.MutableState

internal class OpenProgress(private val prog: MutableState<Float?>) : (Float) -> Unit {
    override fun invoke(it: Float) { prog.value = it }
}
