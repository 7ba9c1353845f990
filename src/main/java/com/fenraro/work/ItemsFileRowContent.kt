/*
 * Composable content for one lazy-list row: it looks up the file by index, wraps its row in a
 * full-width Glass, and wires a tap to opening the file and a long press to storing it as the
 * action target.
 */
package com.fenraro.work

import android.content.Context
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import kotlinx.coroutines.CoroutineScope

private class ItemsFileRowContent(
    private val items: List<FileItem>,
    private val actionTarget: MutableState<FileItem?>,
    private val scope: CoroutineScope,
    private val preview: MutableState<FileItem?>,
    private val ctx: Context,
    private val busyText: MutableState<String?>,
    private val prog: MutableState<Float?>,
    private val cat: String
) {
    @OptIn(ExperimentalFoundationApi::class)
    @Composable
    operator fun invoke(itemScope: LazyItemScope, index: Int) {
        itemScope.apply {
            val f = items[index]
            // Long press marks the file as the action target, tap opens it
            val onLongClick = remember(f) { SelectFileAction(f, actionTarget) }
            Glass(
                modifier = Modifier.fillMaxWidth().combinedClickable(
                    onLongClick = onLongClick,
                    onClick = {
                        FileOpenAction(f, scope, preview, ctx, busyText, prog).invoke()
                    }
                )
            ) {
                // Only the exact category "apk" renders ApkRow; any other value gets FileRow.
                if (cat == "apk") ApkRow(f) else FileRow(f)
            }
        }
    }
}
