/*
 * Suspend task run after a document is chosen: it raises the reading flag, copies the Uri's
 * content to cache on the IO dispatcher, and stores the result as a non-image pending attachment.
 */
package com.fenraro.work

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// 选文档后：在 IO 线程把文件复制到缓存，置 pending
class AiFilePickTask(
    private val ctx: Context,
    private val readingState: MutableState<Boolean>,
    private val uri: Uri,
    private val pendingState: MutableState<AiPending?>,
) {
    suspend fun read() {
        readingState.value = true
        try {
            // copyToCache returns a pair whose first and second values become the pending item's
            // first two fields.
            val pick = withContext(Dispatchers.IO) { copyToCache(ctx, uri) }
            pendingState.value = AiPending(pick.first, pick.second, false)
        } catch (e: Exception) {
            // Falls back to a fixed message when the exception carries none.
            toast(ctx, e.message ?: "读取文件失败")
        }
        // Reached after both success and a caught failure, so the reading flag clears either way.
        readingState.value = false
    }
}
