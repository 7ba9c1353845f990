/*
 * Callable that resets the shared action target state to null.
 */
package com.fenraro.work

import androidx.compose.runtime.MutableState

private class ClearActionTargetAction(private val actionTarget: MutableState<FileItem?>) : () -> Unit {
    override fun invoke() {
        actionTarget.value = null
    }
}
