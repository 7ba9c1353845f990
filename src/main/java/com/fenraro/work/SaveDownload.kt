/*
 * Delegates to saveToDownloads, passing the FileItem's name as the file name.
 */
package com.fenraro.work

import android.content.Context
import java.io.File

internal suspend fun saveDownload(ctx: Context, file: File, f: FileItem) = saveToDownloads(ctx, file, f.name)
