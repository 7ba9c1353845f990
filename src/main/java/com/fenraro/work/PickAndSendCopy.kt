/*
 * Wraps copyToCache for one picked Uri and returns the File and String pair it produces.
 */
package com.fenraro.work

import android.content.Context
import android.net.Uri
import java.io.File
import kotlinx.coroutines.CoroutineScope

class PickAndSendCopy(
    private val ctx: Context,
    private val uri: Uri,
) {
    suspend operator fun invoke(scope: CoroutineScope): Pair<File, String> = copyToCache(ctx, uri)
}
