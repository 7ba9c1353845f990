/*
 * Appends emitted messages that belong to the open conversation and are not yet listed by id. When
 * at least one is added, it calls markRead and cancels the notification.
 */
package com.fenraro.work

import android.content.Context
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.core.app.NotificationManagerCompat
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.FlowCollector

class ChatScreenCollector(private val ctx: Context, private val conv: OpenConv, private val msgs: SnapshotStateList<Msg>, private val scope: CoroutineScope) : FlowCollector<List<Msg>> {
    override suspend fun emit(value: List<Msg>) {
        var added = false
        for (m in value.filter { it.conv == conv.key }) if (msgs.none { it.id == m.id }) {
            msgs.add(m); added = true
        }
        if (added) {
            markRead(msgs, scope, conv)
            // The notification id is the conversation key's hash code.
            NotificationManagerCompat.from(ctx).cancel(conv.key.hashCode())
        }
    }
}
