/*
 * Callable that clears the action target, then passes the file with the permission launcher and
 * download states to download.
 */
package com.fenraro.work

import android.content.Context
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

private class FileDownloadAction(
    private val f: FileItem,
    private val actionTarget: MutableState<FileItem?>,
    private val ctx: Context,
    private val permLauncher: ManagedActivityResultLauncher<String, Boolean>,
    private val pendingDl: MutableState<FileItem?>,
    private val scope: CoroutineScope,
    private val busyText: MutableState<String?>,
    private val prog: MutableState<Float?>
) : () -> Unit {
    override fun invoke() {
        // The target is cleared before download runs, so it is reset even if download throws.
        actionTarget.value = null
        download(ctx, permLauncher, pendingDl, scope, busyText, prog, f)
    }
}
