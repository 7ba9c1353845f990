/*
 * Callable that forwards one file with its coroutine scope, preview state, context and progress
 * states to openFile, adding no logic of its own.
 */
package com.fenraro.work

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

internal class FileOpenAction(private val f: FileItem, private val scope: CoroutineScope, private val preview: MutableState<FileItem?>, private val ctx: Context, private val busyText: MutableState<String?>, private val prog: MutableState<Float?>) : () -> Unit {
    override fun invoke() = openFile(scope, preview, ctx, busyText, prog, f)
}
