/*
 * Suspending delete of one file via Api, with a toast for success or failure.
 */
package com.fenraro.work

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

internal suspend fun performDelete(
    f: FileItem,
    ctx: Context,
    scope: CoroutineScope,
    project: Project,
    cat: String,
    loading: MutableState<Boolean>,
    error: MutableState<String?>,
    items: MutableState<List<FileItem>>
) {
    try {
        Api.delete(f.id)
        toast(ctx, "已删除")
        // The reload runs only after the delete succeeds, so a failure never reloads items.
        loadFiles(scope, project, cat, loading, error, items)
    } catch (e: Exception) {
        toast(ctx, e.message ?: "删除失败")
    }
}
