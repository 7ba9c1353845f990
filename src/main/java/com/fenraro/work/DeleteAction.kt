/*
 * Callable that confirms a deletion: it clears the delete target, then launches performDelete in
 * the given scope with the captured file, project, category and states.
 */
package com.fenraro.work

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class DeleteAction(
    private val scope: CoroutineScope,
    private val delTarget: MutableState<FileItem?>,
    private val f: FileItem,
    private val ctx: Context,
    private val project: Project,
    private val cat: String,
    private val loading: MutableState<Boolean>,
    private val error: MutableState<String?>,
    private val items: MutableState<List<FileItem>>
) : () -> Unit {
    override fun invoke() {
        // Cleared synchronously before the launch, so the target is already null while the
        // deletion coroutine runs.
        delTarget.value = null
        scope.launch { performDelete(f, ctx, scope, project, cat, loading, error, items) }
    }
}
