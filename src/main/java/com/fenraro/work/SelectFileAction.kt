/*
 * Callable that stores its file in actionTarget, marking it as the current selection.
 */
package com.fenraro.work

import androidx.compose.runtime.MutableState

internal class SelectFileAction(private val f: FileItem, private val actionTarget: MutableState<FileItem?>) : () -> Unit {
    override fun invoke() {
        actionTarget.value = f
    }
}
