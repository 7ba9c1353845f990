/*
 * Callable that stores each progress fraction it receives in the state.
 */
package com.fenraro.work

import androidx.compose.runtime.MutableState

internal class ProgressUpdate(private val prog: MutableState<Float?>) : (Float) -> Unit {
    override fun invoke(it: Float) { prog.value = it }
}
