/*
 * Keeps one AI assistant chat session in a process-wide object whose Compose snapshot state drives
 * the UI. ensure must run for the current account first: it resets on an account change, refreshes
 * usage info, and loads the first history page once. loadMore then prepends older pages. send adds
 * a local user message, streams server events into streamText, and moves the finished reply into
 * msgs; stop cancels that job. Coroutines run on the main dispatcher, so state is written on the
 * UI thread.
 */
package com.fenraro.work

import android.content.Context
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import org.json.JSONObject

// AI 助手会话：全局保存，不随页面销毁；切账号即复位。
object AiStore {
    /**
     * -1 matches no real uid, so the first ensure always resets and binds.
     */
    private var ownerUid = -1
    val msgs: SnapshotStateList<AiMsg> = mutableStateListOf<AiMsg>()
    var info by mutableStateOf<AiInfo?>(null)
    var modelId by mutableIntStateOf(0)
    var loaded by mutableStateOf(false)
    var loading by mutableStateOf(false)
    var hasMore by mutableStateOf(false) // 是否还有可加载的更早消息
    var streaming by mutableStateOf(false)
    var streamText by mutableStateOf("") // 当前流式回复内容
    var upProg by mutableStateOf<Float?>(null) // 文件上传进度，null=未上传
    private var job: Job? = null
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    /**
     * Decremented on each use, giving -1, -2 and so on, which never clash with server ids;
     * replaceId and finish only accept ids above 0.
     */
    private var tmp = -1 // 本地临时消息用负 id

    fun reset() {
        job?.cancel(); job = null; ownerUid = -1; msgs.clear(); info = null; modelId = 0
        loaded = false; loading = false; hasMore = false; streaming = false; streamText = ""; upProg = null
    }

    private fun applyInfo(i: AiInfo) {
        info = i
        // Keeps the chosen model if still offered, otherwise falls back to the first one, or 0
        // when the list is empty; e.g. modelId 5 with models [2,3] becomes 2.
        if (i.models.none { it.id == modelId }) modelId = i.models.firstOrNull()?.id ?: 0
    }

    // 进入页面：账号变化时复位；信息（用量）每次刷新，历史仅在尚未加载时拉取。
    suspend fun ensure(uid: Int, onError: (String) -> Unit) {
        if (ownerUid != uid) {
            // reset zeroes modelId, so the saved per-account choice is read afterwards.
            reset(); ownerUid = uid; modelId = Api.aiModelOf(uid)
        }
        try {
            applyInfo(Api.aiInfo())
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            onError(e.message ?: "加载失败")
        }
        // Info is refreshed on every call, but history is fetched once; a second call during the
        // fetch returns here.
        if (loaded || loading) return
        loading = true
        try {
            val h = Api.aiHistory(0)
            msgs.clear(); msgs.addAll(h)
            hasMore = h.size >= 30   // 返回满一页认为还可能有更早的
            loaded = true
        } catch (e: CancellationException) {
            // loaded stays false after cancellation or failure, so the next ensure retries.
            loading = false
            throw e
        } catch (e: Exception) {
            onError(e.message ?: "加载失败")
        }
        loading = false
    }

    // 向上加载更早的一页：以当前最早一条（正 id）为游标
    suspend fun loadMore() {
        // Local messages with negative ids are skipped; with no server message nothing loads.
        // Errors reach the caller.
        val firstId = msgs.firstOrNull { it.id > 0 }?.id ?: return
        val older = Api.aiHistory(firstId)
        msgs.addAll(0, older)   // 插到列表头部
        hasMore = older.size >= 30
    }

    fun selectModel(uid: Int, id: Int) { modelId = id; Api.setAiModel(uid, id) }

    fun newChat(ctx: Context) {
        // Ignored while a reply streams; the list is cleared only after the server call succeeds.
        if (streaming) return
        scope.launch {
            try { Api.aiNew(); msgs.clear(); hasMore = false } catch (e: Exception) { toast(ctx, e.message ?: "操作失败") }
        }
    }

    fun stop() { job?.cancel() }

    fun send(ctx: Context, text: String, att: AiPending?, onRestore: (String, AiPending?) -> Unit) {
        if (streaming) return
        val localId = tmp--
        val kind = if (att == null) "" else if (att.isImage) "image" else "file"
        msgs.add(AiMsg(localId, "user", text, kind, att?.name ?: "", "", att?.file))
        streaming = true; streamText = ""; upProg = if (att != null) 0f else null
        // Decides on failure whether the user message still exists only locally.
        var started = false   // 是否已收到 start 事件（本地消息已换成服务端 id）
        job = scope.launch {
            try {
                // Progress of 1 or more clears the bar to null.
                Api.aiSend(modelId, text, att?.file, att?.name ?: "", { upProg = if (it >= 1f) null else it }) { ev ->
                    ensureActive()   // 已停止：阻塞读流不响应取消，在下一个事件处抛出
                    when (ev.optString("t")) {
                        "start" -> { started = true; upProg = null; replaceId(localId, ev.optInt("id")) }
                        "delta" -> streamText += ev.optString("x")
                        "done" -> finish(ev)
                    }
                }
            } catch (e: QuotaException) {
                // AI 限额用尽：移除本地用户消息，追加提示，用量记满防继续发送，并还原内容/附件
                removeLocal(localId)
                msgs.add(tip(e.message ?: "你的当日额度耗尽"))
                // Example: used 3, limit 10 becomes used 10; a limit of 0 leaves info untouched.
                info?.let { if (it.limit > 0) info = it.copy(used = maxOf(it.used, it.limit)) }
                onRestore(text, att)
            } catch (e: CancellationException) {
                // Keeps the partial reply as a local message so stopping does not lose visible
                // text.
                if (streamText.isNotEmpty()) msgs.add(AiMsg(tmp--, "assistant", streamText))
                throw e
            } catch (e: Exception) {
                // Before start the server has no record, so the message is removed and the input
                // handed back; afterwards a tip is appended instead.
                if (!started) { removeLocal(localId); onRestore(text, att) }
                else msgs.add(tip(e.message ?: "请求失败"))
                toast(ctx, e.message ?: "请求失败")
            } finally {
                // Runs on success, error and cancellation alike, so a new send is allowed again.
                streaming = false; streamText = ""; upProg = null; job = null
            }
        }
    }

    // 本地提示条（仅存于内存，不落库）
    private fun tip(text: String) = AiMsg(tmp--, "tip", text)
    /**
     * Does nothing when the id is absent.
     */
    private fun removeLocal(id: Int) { val i = msgs.indexOfFirst { it.id == id }; if (i >= 0) msgs.removeAt(i) }

    private fun replaceId(old: Int, new: Int) {
        val i = msgs.indexOfFirst { it.id == old }
        // A missing or non-positive server id leaves the local negative id in place.
        if (i >= 0 && new > 0) msgs[i] = msgs[i].copy(id = new)
    }

    private fun finish(ev: JSONObject) {
        val err = ev.optString("err")
        // Uses the server id when positive, otherwise a fresh local id.
        if (streamText.isNotEmpty()) msgs.add(AiMsg(ev.optInt("id").takeIf { it > 0 } ?: tmp--, "assistant", streamText))
        streamText = ""
        if (err.isNotEmpty()) msgs.add(tip(err))   // AI 本回合出错：追加提示
        // Takes used from the event, keeping the old value when the field is absent.
        info?.let { info = it.copy(used = ev.optLong("used", it.used)) }
    }
}
