/*
 * Records microphone audio into a timestamped .m4a cache file and reports its length in whole
 * seconds. start configures and starts a MediaRecorder, then stores it with the file and start
 * time; stop consumes that state, releases the recorder, and returns the file or deletes it.
 */
package com.fenraro.work

import android.content.Context
import android.media.MediaRecorder
import android.os.Build
import android.os.SystemClock
import java.io.File

// MediaRecorder → 임시 .m4a 녹음. start 후 stop 하면 (파일,초) 반환.
class Recorder(private val ctx: Context) {
    private var mr: MediaRecorder? = null
    private var file: File? = null
    private var startAt: Long = 0L

    private fun newRecorder(): MediaRecorder =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) MediaRecorder(ctx) else @Suppress("DEPRECATION") MediaRecorder()

    fun start(): Boolean {
        var r: MediaRecorder? = null
        return try {
            val f = File(ctx.cacheDir, "rec_${System.currentTimeMillis()}.m4a")
            r = newRecorder()
            r.apply {
                setAudioSource(MediaRecorder.AudioSource.MIC)
                setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
                setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
                setAudioSamplingRate(16000)
                setAudioEncodingBitRate(32000)   // ~0.24MB/분
                setOutputFile(f.absolutePath)
                prepare()
                start()
            }
            // Fields are set only after start succeeds, so a failed start leaves stop returning
            // null.
            mr = r; file = f; startAt = SystemClock.elapsedRealtime()
            true
        } catch (e: Exception) {
            runCatching { r?.release() }; false
        }
    }

    /** 녹음 종료. 1초 미만이면 null. */
    fun stop(): Pair<File, Int>? {
        val r = mr ?: return null
        val f = file
        // Integer division truncates: 1999 ms gives 1 and keeps the file, 999 ms gives 0 and
        // deletes it.
        val sec = ((SystemClock.elapsedRealtime() - startAt) / 1000).toInt()
        mr = null
        return try {
            r.stop(); r.release()
            if (f != null && sec >= 1) f to sec else { f?.delete(); null }
        } catch (e: Exception) {
            // stop 실패 시 녹음 파일 정리
            runCatching { r.release() }; f?.delete(); null
        }
    }
}
