/*
 * Composable row body that picks ApkRow for the exact category "apk" and FileRow otherwise.
 */
package com.fenraro.work

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable

private class FileRowContent(private val cat: String, private val f: FileItem) {
    @Composable
    operator fun invoke(column: ColumnScope) = if (cat == "apk") ApkRow(f) else FileRow(f)
}
