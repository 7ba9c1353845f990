/*
 * Renders a full-width button that prepends older history to the message list. A tap takes the
 * first message's id, fetches Api.history for it in scope, inserts the result at index 0 and
 * updates hasMore. Any caught exception shows a toast instead.
 */
package com.fenraro.work

import android.content.Context
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.TextButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Modifier
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class LoadMoreButton(private val msgs: SnapshotStateList<Msg>, private val scope: CoroutineScope, private val conv: OpenConv, private val ctx: Context, private val hasMore: MutableState<Boolean>) {
    @Composable /**
     * 加载更早的历史消息。
     */
    operator fun LazyItemScope.invoke() {
        // Set while a page loads; the button takes no second tap, which would fetch the same page.
        val loading = remember { mutableStateOf(false) }
        TextButton({
                // With an empty list there is no anchor id, so the tap does nothing and loading
                // stays false.
                val first = msgs.firstOrNull()?.id ?: return@TextButton
                loading.value = true
                scope.launch {
                    try {
                        val older = Api.history(conv.key, first)
                        msgs.addAll(0, older)
                        // A page of 30 or more keeps hasMore true; for example, 12 messages sets
                        // it false.
                        hasMore.value = older.size >= 30
                    } catch (e: Exception) { toast(ctx, e.message ?: "加载失败") }
                    // Runs after both success and a caught failure, so the button is enabled
                    // again.
                    loading.value = false
                }
            }, Modifier.fillMaxWidth(), enabled = !loading.value, content = { Text("加载更多", color = SkyDeep) })
    }
}
