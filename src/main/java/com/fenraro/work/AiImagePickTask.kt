/*
 * Image counterpart of the document task: prepareImage runs on the IO dispatcher, then its result
 * becomes an image pending attachment with a generated name.
 */
package com.fenraro.work

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// 选图片后：在 IO 线程处理图片并命名，置 pending
class AiImagePickTask(
    private val ctx: Context,
    private val readingState: MutableState<Boolean>,
    private val uri: Uri,
    private val pendingState: MutableState<AiPending?>,
) {
    suspend fun read() {
        readingState.value = true
        try {
            val src = withContext(Dispatchers.IO) { prepareImage(ctx, uri) }
            // Name uses epoch seconds, e.g. 1700000000123 ms gives image_1700000000.jpg; two picks
            // within one second share a name.
            pendingState.value = AiPending(src, "image_${System.currentTimeMillis() / 1000}.jpg", true)
        } catch (e: Exception) {
            toast(ctx, e.message ?: "读取图片失败")
        }
        // Cleared on both the success and the caught-failure paths.
        readingState.value = false
    }
}
