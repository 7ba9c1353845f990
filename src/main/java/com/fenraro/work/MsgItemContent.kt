/*
 * Renders the message at an index as a MsgRow, marked as mine when its sender id matches the
 * user's. Viewing a message stores it in viewer. Opening a file calls openChatFile with the shared
 * busy text and progress state.
 */
package com.fenraro.work

import android.content.Context
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import kotlinx.coroutines.CoroutineScope

class MsgItemContent(private val items: List<Msg>, private val user: User, private val onJoin: (MeetingInfo?) -> Unit, private val viewer: MutableState<Msg?>, private val scope: CoroutineScope, private val ctx: Context, private val busyText: MutableState<String?>, private val prog: MutableState<Float?>, private val active: MutableState<MeetingInfo?>
) {
    @Composable /**
     * 渲染列表中的单条消息行。
     */
    operator fun LazyItemScope.invoke(index: Int) {
        val m = items[index]
        val mine = m.fromId == user.id
        val onView = remember { { msg: Msg -> viewer.value = msg } }
        val onOpenFile: (Msg) -> Unit = { msg -> openChatFile(scope, ctx, busyText, prog, msg) }
        val meeting = active.value
        // When no meeting is active, 0 is passed as the meeting id.
        MsgRow(m, mine, onView, onOpenFile, meeting?.id ?: 0, onJoin)
    }
}
