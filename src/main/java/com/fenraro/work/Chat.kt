package com.fenraro.work

import android.content.Context
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import java.io.File
import kotlinx.coroutines.CoroutineScope

// SKELETON: the chat helper writes these.
@Composable
fun ChatTab(user: User, project: Project, onOpen: (OpenConv) -> Unit) { TODO() }

/** The unread total of the project's conversations, reloaded when key changes and grown by Bus.msgs. */
@Composable
fun rememberUnread(user: User, project: Project, key: Any?): Int = 0

@Composable
fun ChatScreen(user: User, conv: OpenConv, onBack: () -> Unit, onJoin: (MeetingInfo?) -> Unit) { TODO() }

fun markRead(msgs: SnapshotStateList<Msg>, scope: CoroutineScope, conv: OpenConv) { TODO() }
fun preview(m: Msg): String = TODO()
fun meetingId(m: Msg): Int = TODO()
fun meetingTitle(m: Msg): String = TODO()
object VoicePlayer { fun stop() {} }
fun send(
    scope: CoroutineScope, conv: OpenConv, msgs: SnapshotStateList<Msg>, ctx: Context,
    busyText: MutableState<String?>, prog: MutableState<Float?>, type: String, file: File?, name: String,
    duration: Int, content: String = "",
) { TODO() }
fun setVoiceMode(voiceMode: MutableState<Boolean>, v: Boolean) { voiceMode.value = v }
fun getVoiceMode(voiceMode: MutableState<Boolean>): Boolean = voiceMode.value
fun setHasMore(hasMore: MutableState<Boolean>, v: Boolean) { hasMore.value = v }
fun setViewer(viewer: MutableState<Msg?>, msg: Msg) { viewer.value = msg }
fun getActive(active: MutableState<MeetingInfo?>): MeetingInfo? = active.value
fun openChatFile(scope: CoroutineScope, ctx: Context, busyText: MutableState<String?>, prog: MutableState<Float?>, msg: Msg) { TODO() }

@Composable
fun MsgRow(m: Msg, mine: Boolean, onView: (Msg) -> Unit, onOpenFile: (Msg) -> Unit, activeMeetingId: Int, onJoin: (MeetingInfo?) -> Unit) { TODO() }
