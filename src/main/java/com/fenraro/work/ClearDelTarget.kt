/*
 * Callable that clears the pending delete target by setting its state to null.
 */
package com.fenraro.work

import androidx.compose.runtime.MutableState

internal class ClearDelTarget(private val delTarget: MutableState<FileItem?>) : () -> Unit {
    override fun invoke() { delTarget.value = null }
}
