package com.fenraro.work

import android.content.Context
import android.media.MediaPlayer
import android.net.Uri
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

// ================= 沟通：会话列表与会话页 =================

/** 项目群 + 每个成员的单聊（convs 由 rememberConvs 加载）。 */
@Composable
fun ChatTab(project: Project, convs: Convs?, onOpen: (OpenConv) -> Unit) {
    val c = convs ?: return
    LazyColumn(
        Modifier.fillMaxSize().statusBarsPadding(), contentPadding = PaddingValues(16.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp)
    ) {
        val g = OpenConv(c.group.key, "${project.name} 项目群", "全体成员", project.id)
        item { ConvRow(null, g.title, g.sub, c.group) { onOpen(g) } }
        items(c.members, key = { it.key }) { m ->
            ConvRow(Api.avatarUrlOf(m.userId, m.av), m.title, m.sub, m) {
                onOpen(OpenConv(m.key, m.title, m.sub, project.id))
            }
        }
    }
}

@Composable
private fun ConvRow(av: String?, title: String, sub: String, c: ConvItem, onClick: () -> Unit) {
    Glass(Modifier.fillMaxWidth().clickable(onClick = onClick), RoundedCornerShape(20.dp)) {
        Row(Modifier.padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
            // 群没有头像，画一个“群”字圆标
            if (av == null) Box(
                Modifier.size(44.dp).clip(CircleShape).background(SkyDeep), contentAlignment = Alignment.Center
            ) { Text("群", color = Color.White) }
            else AsyncImage(av, null, Modifier.size(44.dp).clip(CircleShape), contentScale = ContentScale.Crop)
            Column(Modifier.weight(1f).padding(horizontal = 12.dp)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(title, color = Ink, fontWeight = FontWeight.Medium)
                    Text("  $sub", color = InkSoft, fontSize = 12.sp)
                }
                Text(c.preview, color = InkSoft, fontSize = 13.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
            }
            Column(horizontalAlignment = Alignment.End) {
                Text(c.time, color = InkSoft, fontSize = 11.sp)
                RedDot(c.unread)
            }
        }
    }
}

/** The project's conversations, loaded on entering and again on every Bus.msgs batch; null until loaded. */
@Composable
fun rememberConvs(project: Project, onError: (String) -> Unit): Convs? {
    val convs = remember(project.id) { mutableStateOf<Convs?>(null) }
    LaunchedEffect(project.id) {
        suspend fun load() = try { convs.value = Api.conversations(project.id) }
            catch (e: Exception) { onError(e.message ?: "加载失败") }
        load()
        Bus.msgs.collect { load() }
    }
    return convs.value
}

/** BottomBar's count: the unread of the group and every member. */
fun unreadOf(c: Convs?) = if (c == null) 0 else c.group.unread + c.members.sumOf { it.unread }

@Composable
fun ChatScreen(user: User, conv: OpenConv, onBack: () -> Unit, onJoin: (MeetingInfo?) -> Unit) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    val msgs = remember(conv.key) { mutableStateListOf<Msg>() }
    val hasMore = remember { mutableStateOf(false) }
    val text = remember { mutableStateOf("") }
    val voiceMode = remember { mutableStateOf(false) }
    val recording = remember { mutableStateOf(false) }
    val menu = remember { mutableStateOf(false) }
    val viewer = remember { mutableStateOf<Msg?>(null) }
    val active = remember { mutableStateOf<MeetingInfo?>(null) }   // 项目群里进行中的会议
    val busyText = remember { mutableStateOf<String?>(null) }
    val prog = remember { mutableStateOf<Float?>(null) }
    val recorder = remember { Recorder(ctx) }
    val list = rememberLazyListState()
    val group = conv.key.startsWith("g")
    val micPerm = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { }

    // 选中的照片/视频/文件先复制到缓存，再按类型发送
    @Composable
    fun picker(type: String) = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri: Uri? ->
        if (uri != null) scope.launch {
            try {
                val (f, name) = withContext(Dispatchers.IO) { PickAndSendCopy(ctx, uri)(this) }
                send(scope, conv, msgs, ctx, busyText, prog, type, f, name, 0)
            } catch (e: Exception) { toast(ctx, e.message ?: "读取文件失败") }
        }
    }
    val imgPicker = picker("image")
    val vidPicker = picker("video")
    val filePicker = picker("file")

    BackHandler(onBack = onBack)
    DisposableEffect(conv) { Bus.activeConv = conv.key; ConvDisposeEffect(conv) }
    LaunchedEffect(conv.key) {
        // 先接总线再拉历史，两边都来的消息只留一条
        launch { Bus.msgs.collect(ChatScreenCollector(ctx, conv, msgs, scope)) }
        try {
            val h = Api.history(conv.key, 0)
            msgs.addAll(0, h.filter { m -> msgs.none { it.id == m.id } })
            hasMore.value = h.size >= 30
            markRead(msgs, scope, conv)
        } catch (e: Exception) { toast(ctx, e.message ?: "加载失败") }
    }
    // 新消息到底部时滚到底；群里顺带刷新进行中的会议
    LaunchedEffect(msgs.lastOrNull()?.id) {
        if (msgs.isNotEmpty()) list.scrollToItem(msgs.size - if (hasMore.value) 0 else 1)
        if (group) active.value = try { Api.meetingActive(conv.projectId) } catch (e: Exception) { active.value }
    }

    Column(Modifier.fillMaxSize().systemBarsPadding().imePadding()) {
        Row(Modifier.fillMaxWidth().padding(horizontal = 8.dp, vertical = 6.dp), verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, "返回", tint = Ink) }
            Column(Modifier.weight(1f)) {
                Text(conv.title, color = Ink, fontSize = 18.sp, fontWeight = FontWeight.Bold)
                Text(conv.sub, color = InkSoft, fontSize = 12.sp)
            }
            val a = active.value
            if (a != null) TextButton({ onJoin(a) }) { Text("加入会议", color = SkyDeep) }
            else if (group && user.canMeeting) TextButton({
                scope.launch {
                    val title = "${user.name}的会议"
                    try { onJoin(MeetingInfo(Api.meetingStart(conv.projectId, title), title, user.name, 0)) }
                    catch (e: Exception) { toast(ctx, e.message ?: "发起失败") }
                }
            }) { Text("发起会议", color = SkyDeep) }
        }
        LazyColumn(
            Modifier.weight(1f).fillMaxWidth(), state = list,
            contentPadding = PaddingValues(12.dp), verticalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            if (hasMore.value) item { with(LoadMoreButton(msgs, scope, conv, ctx, hasMore)) { invoke() } }
            items(msgs.size, key = ChatItemKey(MsgIdSelector, msgs), contentType = ChatItemContentType({ it.type }, msgs)) { i ->
                with(MsgItemContent(msgs, user, onJoin, viewer, scope, ctx, busyText, prog, active)) { invoke(i) }
            }
        }
        Row(Modifier.fillMaxWidth().padding(8.dp), verticalAlignment = Alignment.CenterVertically) {
            TextButton(VoiceModeToggle(voiceMode)) { Text(if (voiceMode.value) "键盘" else "语音", color = SkyDeep) }
            if (voiceMode.value) Box(
                Modifier.weight(1f).height(44.dp).clip(Shape24)
                    .background(if (recording.value) Sky else Color.White.copy(alpha = 0.7f))
                    .pointerInput(Unit) { MicPointerInput(ctx, micPerm, recorder, recording, scope, conv, msgs, busyText, prog)(this) },
                contentAlignment = Alignment.Center
            ) { Text(if (recording.value) "松开发送" else "按住说话", color = Ink) }
            else NiField(text.value, TextChangeLambda(text), "消息", Modifier.weight(1f), singleLine = false)
            Box {
                IconButton(MenuOpenLambda(menu)) { Icon(Icons.Default.Add, "附件", tint = Ink) }
                DropdownMenu(expanded = menu.value, onDismissRequest = MenuCloseLambda(menu)) {
                    AttachMenuContent(imgPicker, menu, vidPicker, filePicker)(this)
                }
            }
            if (!voiceMode.value) TextButton(SendTextLambda(text, scope, conv, msgs, ctx, busyText, prog)) {
                Text("发送", color = SkyDeep)
            }
        }
    }
    viewer.value?.let { m -> MediaViewer(Api.chatFileUrl(m.id), m.type == "image") { viewer.value = null } }
    busyText.value?.let { ProgressDialog(it, prog.value) }
}

/** 上报读到最后一条。 */
fun markRead(msgs: SnapshotStateList<Msg>, scope: CoroutineScope, conv: OpenConv) {
    val last = msgs.lastOrNull()?.id ?: return
    scope.launch { try { Api.chatRead(conv.key, last) } catch (e: Exception) { } }
}

/** 通知与列表里的一行摘要。 */
fun preview(m: Msg): String = when (m.type) {
    "image" -> "[图片]"
    "video" -> "[视频]"
    "file" -> "[文件] ${m.fname}"
    "voice" -> "[语音]"
    "meeting" -> "[会议] ${meetingTitle(m)}"
    else -> m.content
}

// 会议消息的 content 是 {"id":会议ID,"title":"主题"}
fun meetingId(m: Msg): Int = try { JSONObject(m.content).optInt("id") } catch (e: Exception) { 0 }
fun meetingTitle(m: Msg): String = try { JSONObject(m.content).optString("title") } catch (e: Exception) { "" }

/** 语音消息播放器：同一时间只放一条，再点同一条即停。 */
object VoicePlayer {
    private var mp: MediaPlayer? = null
    private var id = 0

    fun play(m: Msg) {
        val same = mp != null && id == m.id
        stop()
        if (same) return
        id = m.id
        mp = MediaPlayer().apply {
            try {
                setDataSource(Api.chatFileUrl(m.id))
                setOnPreparedListener { it.start() }
                setOnCompletionListener { stop() }
                prepareAsync()
            } catch (e: Exception) { stop() }
        }
    }

    fun stop() {
        mp?.let { runCatching { it.stop() }; it.release() }
        mp = null
    }
}

/** 发送一条消息（带文件时显示上传进度）；成功后追加到列表，已在列表里的不重复加。 */
fun send(
    scope: CoroutineScope, conv: OpenConv, msgs: SnapshotStateList<Msg>, ctx: Context,
    busyText: MutableState<String?>, prog: MutableState<Float?>, type: String, file: File?, name: String,
    duration: Int, content: String = "",
) {
    if (type == "text" && content.isEmpty()) return   // 空消息不发
    scope.launch {
        if (file != null) { busyText.value = "正在发送…"; prog.value = 0f }
        try {
            val m = Api.send(conv.key, type, content, file, name, duration, SendProgressLambda(prog))
            if (msgs.none { it.id == m.id }) msgs.add(m)
        } catch (e: Exception) {
            toast(ctx, e.message ?: "发送失败")
        } finally { busyText.value = null; prog.value = null }
    }
}

/** 下载聊天文件（进度框）后用其他应用打开。 */
fun openChatFile(scope: CoroutineScope, ctx: Context, busyText: MutableState<String?>, prog: MutableState<Float?>, msg: Msg) {
    scope.launch {
        busyText.value = "正在下载…"
        try {
            val f = Api.downloadChat(ctx, msg, OpenChatProgressLambda(prog))
            openFile(ctx, f, f.extension.lowercase())
        } catch (e: Exception) {
            toast(ctx, e.message ?: "下载失败")
        } finally { busyText.value = null; prog.value = null }
    }
}

@Composable
fun MsgRow(m: Msg, mine: Boolean, onView: (Msg) -> Unit, onOpenFile: (Msg) -> Unit, activeMeetingId: Int, onJoin: (MeetingInfo?) -> Unit) {
    Row(Modifier.fillMaxWidth(), horizontalArrangement = if (mine) Arrangement.End else Arrangement.Start) {
        if (!mine) AsyncImage(
            Api.avatarUrlOf(m.fromId, m.fromAv), null,
            Modifier.size(36.dp).clip(CircleShape), contentScale = ContentScale.Crop
        )
        Column(
            Modifier.padding(horizontal = 8.dp).widthIn(max = 260.dp),
            horizontalAlignment = if (mine) Alignment.End else Alignment.Start
        ) {
            Text(if (mine) m.time else "${m.fromName}  ${m.time}", color = InkSoft, fontSize = 11.sp)
            val bubble = Modifier.clip(RoundedCornerShape(16.dp))
                .background(if (mine) SkyPale else Color.White.copy(alpha = 0.85f))
            when (m.type) {
                "image" -> AsyncImage(
                    Api.chatFileUrl(m.id), "图片",
                    Modifier.size(160.dp).clip(RoundedCornerShape(12.dp)).background(SkyPale).clickable { onView(m) },
                    contentScale = ContentScale.Crop
                )
                "video" -> Text("▶ 视频", bubble.clickable { onView(m) }.padding(12.dp), color = Ink)
                "file" -> Column(bubble.clickable { onOpenFile(m) }.padding(12.dp)) {
                    Text(m.fname, color = Ink)
                    Text(fmtSize(m.size), color = InkSoft, fontSize = 12.sp)
                }
                "voice" -> Text("🔊 ${m.duration}\"", bubble.clickable { VoicePlayer.play(m) }.padding(12.dp), color = Ink)
                "meeting" -> Column(bubble.padding(12.dp)) {
                    Text("发起了会议：${meetingTitle(m)}", color = Ink)
                    // 只有仍在进行的那场会议可以加入
                    if (meetingId(m) == activeMeetingId) TextButton({
                        onJoin(MeetingInfo(activeMeetingId, meetingTitle(m), m.fromName, 0))
                    }) { Text("加入", color = SkyDeep) }
                }
                else -> Text(m.content, bubble.padding(12.dp), color = Ink)
            }
        }
    }
}
