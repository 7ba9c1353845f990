/*
 * OkHttp request body that streams a file in 64 KiB chunks and reports progress as a 0–1 fraction,
 * only when the whole percent changes.
 */
package com.fenraro.work

import java.io.File

import okhttp3.MediaType
import okhttp3.RequestBody

import okio.BufferedSink

// ── 上传进度 RequestBody：分块写出，百分比变化时回调进度 ──
class ProgressBody(
    private val file: File,
    private val type: MediaType?,
    private val onProgress: (Float) -> Unit
) : RequestBody() {
    override fun contentType() = type
    override fun contentLength() = file.length()
    override fun writeTo(sink: BufferedSink) {
        // Clamped to 1 so that an empty file causes no division by zero; the read loop then ends
        // at once without a callback.
        val total = file.length().coerceAtLeast(1L)
        var done = 0L
        var lastP = -1
        file.inputStream().use { i ->
            val buf = ByteArray(65536)
            while (true) {
                val n = i.read(buf); if (n < 0) break
                sink.write(buf, 0, n); done += n
                val p = (done * 100 / total).toInt()
                if (p != lastP) { lastP = p; onProgress(done.toFloat() / total) }
            }
        }
    }
}
