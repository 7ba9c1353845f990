/*
 * Acts as the app's single client for the back end's api.php, covering login, project files, chat,
 * meetings and the AI assistant. Every JSON call goes through req, which adds the X-Token header,
 * and then exec, which runs on the IO dispatcher, parses the body and turns failures into typed
 * exceptions. SharedPreferences keep the token, a device id, the chat read cursor and a
 * per-account project and AI model, so init must run before any of these or any request is built.
 * Downloads stream into cacheDir and are reused when a non-empty copy exists, while aiSend reads
 * its reply line by line outside exec.
 */
package com.fenraro.work

import android.content.Context
import android.content.SharedPreferences
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.Base64
import java.io.File
import java.io.FileOutputStream
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableSharedFlow
import okhttp3.FormBody
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

// 五大分类。
val CATS = listOf(
    "apk" to "安装包",
    "source" to "项目源码",
    "plan" to "策划",
    "art" to "美术资源",
    "audio" to "音频资源",
)

/**
 * Maps a category key to its label and falls back to the key itself, so "art" gives "美术资源" and an
 * unknown "misc" stays "misc".
 */
fun catName(k: String) = CATS.firstOrNull { it.first == k }?.second ?: k

object Api {
    // 认证过期事件
    val authLost = MutableSharedFlow<String>(extraBufferCapacity = 4)
    /**
     * Set only by init, so reading token, getDeviceId, chatSince or building any request before
     * init throws UninitializedPropertyAccessException.
     */
    private lateinit var sp: SharedPreferences
    /**
     * One client is shared by JSON calls, uploads, downloads and the streamed AI reply, and its
     * 120 s read timeout fails any of them that stays silent for that long.
     */
    private val http = OkHttpClient.Builder()
        .connectTimeout(20, TimeUnit.SECONDS)
        .readTimeout(120, TimeUnit.SECONDS)
        .writeTimeout(15, TimeUnit.MINUTES)   // 大文件上传
        .build()

    fun init(c: Context) {
        sp = c.getSharedPreferences("nigo", Context.MODE_PRIVATE)
    }

    /**
     * An empty string means logged out, and exec writes "" on a 401; apply() saves in the
     * background, while the in-memory value is visible to the next read at once.
     */
    var token: String
        get() = sp.getString("token", "") ?: ""
        set(v) = sp.edit().putString("token", v).apply()

    // 稳定设备标识：首次生成后存入本地
    fun getDeviceId(): String {
        val cur = sp.getString("device_id", "") ?: ""
        // Once an id is stored it is returned unchanged, so the device keeps one id for as long as
        // the preferences survive.
        if (cur.isNotEmpty()) return cur
        // A random UUID with its four dashes removed leaves 32 hex characters.
        val id = java.util.UUID.randomUUID().toString().replace("-", "")
        sp.edit().putString("device_id", id).apply()
        return id
    }

    // 聊天已读游标
    var chatSince: Int
        get() = sp.getInt("chat_since", 0)
        set(v) = sp.edit().putInt("chat_since", v).apply()

    // 每个账号各自记住上次打开的项目
    fun lastProject(uid: Int): Int = sp.getInt("last_project_" + uid, 0)

    /**
     * The key includes the uid, so accounts do not overwrite each other, and lastProject returns 0
     * for a uid that has never been saved.
     */
    fun setLastProject(uid: Int, pid: Int) {
        sp.edit().putInt("last_project_" + uid, pid).apply()
    }

    // The back end's address: BuildConfig.BASE_URL, or the "nigo.base_url" setting where one is given.
    private val base get() = System.getProperty("nigo.base_url", BuildConfig.BASE_URL) + "api.php"

    // 媒体地址由 URL + token 拼出
    fun avatarUrlOf(id: Int, ver: String): String = mediaUrl("a=avatar&id=$id&v=$ver")
    // 聊天文件（语音/图片）URL
    fun chatFileUrl(id: Int): String = mediaUrl("a=chat_file&id=$id")
    /**
     * The token goes into the query string instead of a header, so the URL alone is enough to
     * fetch the file; for example, iconUrl(7) gives base + "?a=icon&id=7&token=" + token.
     */
    fun mediaUrl(q: String): String = "$base?$q&token=$token"
    fun avatarUrl(u: User) = mediaUrl("a=avatar&id=${u.id}&v=${u.avatarVer}")
    fun iconUrl(id: Int) = mediaUrl("a=icon&id=$id")
    fun fileUrl(id: Int) = mediaUrl("a=download&id=$id")

    /**
     * The request is executed on IO, the body is read as text and must parse as JSON, and the
     * object is returned only when the HTTP status is 200.
     */
    private suspend fun exec(req: Request): JSONObject = withContext(Dispatchers.IO) {
        val r = http.newCall(req).execute()
        val code = r.code
        val body = r.body!!.string()
        // A body that is not JSON, such as an HTML error page, becomes ApiException with the HTTP
        // status code in its message.
        val j = try { JSONObject(body) } catch (e: Exception) {
            throw ApiException("服务器响应异常 ($code)")
        }
        // This tests the "code" field inside the body, not the HTTP status, and runs before the
        // status checks, so a login loss wins over 410 or any other status.
        if (j.optInt("code") == 401) {
            // 服务端已判定登录失效 → 清本地 token，UI 侧跳登录页
            token = ""
            // tryEmit never suspends; with no collector the event is simply dropped, which is why
            // the AuthException below is still thrown.
            authLost.tryEmit(j.optString("msg", "登录已过期，请重新登录"))
            throw AuthException(j.optString("msg", "登录已过期，请重新登录"))
        }
        if (code == 410) throw GoneException(j.optString("msg", "会议已结束"))
        // Any other status uses the server's msg when present, so HTTP 403 with {"msg":"无权限"}
        // becomes ApiException("无权限").
        if (code != 200) throw ApiException(j.optString("msg", "请求失败 ($code)"))
        j
    }

    /**
     * Sends whatever token holds at build time, including "" when logged out.
     */
    private fun req(q: String) =
        Request.Builder().url("$base?$q").header("X-Token", token)

    private suspend fun get(q: String) = exec(req(q).build())

    private suspend fun post(q: String, body: RequestBody) =
        exec(req(q).post(body).build())

    /**
     * The "projects" array and the "perms" object are required and throw JSONException when
     * absent, while the text fields fall back to "".
     */
    private fun parseUser(j: JSONObject): User {
        val ps = j.getJSONArray("projects")
        val projs = (0 until ps.length()).map {
            val o = ps.getJSONObject(it)
            Project(o.getInt("id"), o.getString("name"))
        }
        val pj = j.getJSONObject("perms")
        return User(
            id = j.getInt("id"),
            username = j.getString("username"),
            name = j.optString("name"),
            studio = j.optString("studio"),
            position = j.optString("position"),
            phone = j.optString("phone"),
            avatarVer = j.optString("avatar_ver"),
            projects = projs,
            perms = CATS.associate { (c, _) -> c to pj.optInt(c, 0) },
            canMeeting = j.optBoolean("can_meeting", false),
        )
    }

    // ---------- 认证 ----------
    suspend fun captcha(): Pair<String, Bitmap> {
        val j = get("a=captcha")
        val bytes = Base64.decode(j.getString("image"), Base64.DEFAULT)
        val bmp = BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
        // The id must be passed to login as cid together with the text the user reads from the
        // image.
        return j.getString("id") to bmp
    }

    suspend fun login(username: String, password: String, cid: String, code: String): User {
        val j = post("a=login", FormBody.Builder()
            .add("username", username).add("password", password)
            .add("captcha_id", cid).add("captcha", code)
            .add("device", getDeviceId())
            .build())
        // The token is stored before the user is parsed, so it stays saved even if parsing the
        // "user" object later throws.
        token = j.getString("token")
        // Setting it to 0 makes read tracking start over for the account that just logged in.
        chatSince = 0   // 重置聊天已读游标
        return parseUser(j.getJSONObject("user"))
    }

    /**
     * A stale token makes exec clear it and emit authLost, so this call also checks whether a
     * session is still valid.
     */
    suspend fun me(): User = parseUser(get("a=me").getJSONObject("user"))

    suspend fun logout() { post("a=logout", FormBody.Builder().build()) }

    // ---------- 项目文件 ----------
    suspend fun files(projectId: Int, cat: String): List<FileItem> {
        // version, intro and has_icon are optional; the other fields must be present or the list
        // fails as a whole.
        val a = get("a=files&project_id=$projectId&cat=$cat").getJSONArray("files")
        return (0 until a.length()).map {
            val o = a.getJSONObject(it)
            FileItem(o.getInt("id"), o.getString("name"), o.getString("ext"),
                o.getLong("size"), o.getInt("uploader_id"), o.getString("uploader"),
                o.getString("date"), o.optString("version"), o.optString("intro"),
                o.optBoolean("has_icon"))
        }
    }

    suspend fun delete(id: Int) {
        post("a=delete", FormBody.Builder().add("id", id.toString()).build())
    }

    suspend fun upload(projectId: Int, cat: String, file: File, name: String,
                       version: String, intro: String, icon: ByteArray?,
                       onProgress: (Float) -> Unit = {}) {
        // The file part is streamed from disk by ProgressBody, which is what drives onProgress.
        val b = MultipartBody.Builder().setType(MultipartBody.FORM)
            .addFormDataPart("project_id", projectId.toString())
            .addFormDataPart("cat", cat)
            .addFormDataPart("name", name)
            .addFormDataPart("version", version)
            .addFormDataPart("intro", intro)
            .addFormDataPart("file", name,
                ProgressBody(file, "application/octet-stream".toMediaType(), onProgress))
        // An icon part, always named icon.png, is added only when icon bytes are supplied.
        if (icon != null) b.addFormDataPart("icon", "icon.png", icon.toRequestBody("image/png".toMediaType()))
        post("a=upload", b.build())
    }

    // ---------- 聊天 ----------
    suspend fun conversations(pid: Int): Convs {
        val j = get("a=conversations&project_id=$pid")
        val g = j.getJSONObject("group")
        // 群会话用 "g$pid"，单聊用 "u"+id
        val group = ConvItem("g$pid", "", "", 0, "",
            g.optString("preview"), g.optString("time"), g.optInt("unread"))
        val a = j.getJSONArray("members")
        val members = (0 until a.length()).map {
            val o = a.getJSONObject(it)
            // The key is "u" plus the member id, so member 12 becomes "u12", and the same id is
            // stored again as the numeric uid.
            ConvItem("u${o.getInt("id")}", o.optString("name"), o.optString("position"),
                o.getInt("id"), o.optString("avatar_ver"),
                o.optString("preview"), o.optString("time"), o.optInt("unread"))
        }
        return Convs(group, members)
    }

    /**
     * id, conv, from_id and type are required; every other field defaults to "" or 0.
     */
    private fun parseMsg(o: JSONObject) = Msg(
        o.getInt("id"), o.getString("conv"), o.getInt("from_id"),
        o.optString("from_name"), o.optString("from_pos"), o.optString("from_av"),
        o.getString("type"), o.optString("content"), o.optString("fname"),
        o.optLong("size"), o.optInt("duration"), o.optString("time"),
        o.optInt("project_id"), o.optString("project_name"),
    )

    private fun parseMsgs(a: JSONArray): List<Msg> =
        (0 until a.length()).map { parseMsg(a.getJSONObject(it)) }

    suspend fun history(conv: String, before: Int): List<Msg> {
        val a = get("a=history&conv=$conv&before=$before").getJSONArray("messages")
        return parseMsgs(a)
    }

    /**
     * A plain text message sends only conv, type, content and duration; the name and file parts
     * appear only when a file is given.
     */
    suspend fun send(conv: String, type: String, content: String,
                     file: File?, name: String, duration: Int,
                     onProgress: (Float) -> Unit = {}): Msg {
        val b = MultipartBody.Builder().setType(MultipartBody.FORM)
            .addFormDataPart("conv", conv)
            .addFormDataPart("type", type)
            .addFormDataPart("content", content)
            .addFormDataPart("duration", duration.toString())
        if (file != null) {
            b.addFormDataPart("name", name)
                .addFormDataPart("file", name,
                    ProgressBody(file, "application/octet-stream".toMediaType(), onProgress))
        }
        val j = post("a=send", b.build())
        // Returns the message as the server stored it, with the id and time the server assigned.
        return parseMsg(j.getJSONObject("message"))
    }

    // 上报已读位置
    suspend fun chatRead(conv: String, lastId: Int) {
        post("a=chat_read", FormBody.Builder().add("conv", conv)
            .add("last_id", lastId.toString()).build())
    }

    // 长轮询收新消息
    class PollResult(val msgs: List<Msg>, val last: Int)

    /**
     * Returns the batch together with the server's "last" value, which the caller keeps for its
     * next since.
     */
    suspend fun poll(since: Int, wait: Int): PollResult {
        val j = get("a=poll&since=$since&wait=$wait")
        return PollResult(parseMsgs(j.getJSONArray("messages")), j.getInt("last"))
    }

    // 流式下载到文件并回调进度
    private fun copyWithProgress(r: okhttp3.Response, out: File, onProgress: (Float) -> Unit) {
        // contentLength() is -1 when the size is unknown, and in that case no progress is reported
        // at all.
        val total = r.body!!.contentLength()
        var done = 0L
        r.body!!.byteStream().use { input ->
            FileOutputStream(out).use { output ->
                val buf = ByteArray(65536)
                while (true) {
                    val n = input.read(buf); if (n < 0) break
                    output.write(buf, 0, n); done += n
                    // Data is copied in reads of up to 64 KiB; for a 1,000,000-byte body the first
                    // full read reports 65536 / 1000000 ≈ 0.066.
                    if (total > 0) onProgress(done.toFloat() / total)
                }
            }
        }
    }

    // 聊天文件下载到缓存目录，已缓存直接返回
    suspend fun downloadChat(ctx: Context, m: Msg,
                             onProgress: (Float) -> Unit = {}): File =
        withContext(Dispatchers.IO) {
            val dir = File(ctx.cacheDir, "chat").apply { mkdirs() }
            // The extension is taken after the last dot in fname, or from type when fname has no
            // dot or the result is empty, so "a.m4a" gives "m4a" and "voice" with type "voice"
            // gives "voice".
            val ext = m.fname.substringAfterLast('.', m.type).ifEmpty { m.type }
            val f = File(dir, "${m.id}.$ext")
            // A missing or zero-length file counts as not cached, so an empty file left by an
            // earlier failed copy is fetched again.
            if (!f.exists() || f.length() == 0L) {
                // Uses the header-token request instead of chatFileUrl, and a non-2xx reply is
                // reported as a cleaned-up file.
                val r = http.newCall(req("a=chat_file&id=${m.id}").build()).execute()
                if (!r.isSuccessful) throw ApiException("文件已被清理，补下载失败")
                copyWithProgress(r, f, onProgress)
            }
            f
        }

    // 下载到缓存目录（按 ext 保留后缀），顺带取图标。已缓存直接返回。
    suspend fun downloadToCache(ctx: Context, f: FileItem,
                                onProgress: (Float) -> Unit = {}): File =
        withContext(Dispatchers.IO) {
            val dir = File(ctx.cacheDir, "dl").apply { mkdirs() }
            // The cache name is the file id plus its extension, with "bin" used when ext is empty,
            // for example 42.apk or 42.bin.
            val file = File(dir, "${f.id}.${f.ext.ifEmpty { "bin" }}")
            if (!file.exists() || file.length() == 0L) {
                val r = http.newCall(req("a=download&id=${f.id}").build()).execute()
                if (!r.isSuccessful) throw ApiException("下载失败 (${r.code})")
                copyWithProgress(r, file, onProgress)
            }
            // The icon is saved beside the file as id.icon; a failed icon request is ignored and
            // the main file is still returned.
            if (f.hasIcon) {
                val ic = File(dir, "${f.id}.icon")
                if (!ic.exists() || ic.length() == 0L) {
                    val r2 = http.newCall(req("a=icon&id=${f.id}").build()).execute()
                    if (r2.isSuccessful) ic.writeBytes(r2.body!!.bytes())
                }
            }
            file
        }

    // ---------- 用户 ----------
    suspend fun uploadAvatar(file: File, onProgress: (Float) -> Unit = {}) {
        val b = MultipartBody.Builder().setType(MultipartBody.FORM)
            .addFormDataPart("file", "avatar",
                ProgressBody(file, "application/octet-stream".toMediaType(), onProgress))
            .build()
        post("a=avatar_upload", b)
    }

    // ---------- 会议 ----------
    private fun parseState(j: JSONObject): MState {
        val a = j.getJSONArray("members")
        val ms = (0 until a.length()).map {
            val o = a.getJSONObject(it)
            MMember(o.getInt("seq"), o.getInt("id"), o.optString("name"),
                o.optString("pos"), o.optString("av"),
                o.optInt("mic") == 1, o.optInt("cam") == 1)
        }
        return MState(j.getInt("status"), j.optString("title"), j.getInt("host_id"),
            j.getInt("presenter_id"), j.optString("presenter_type"), ms)
    }

    // 该项目进行中的会议，没有则 null
    suspend fun meetingActive(pid: Int): MeetingInfo? {
        // Returns null when "meeting" is absent or is not a JSON object.
        val m = get("a=meeting_active&project_id=$pid").optJSONObject("meeting") ?: return null
        return MeetingInfo(m.getInt("id"), m.optString("title"),
            m.optString("host_name"), m.optInt("count"))
    }

    suspend fun meetingStart(pid: Int, title: String): Int {
        val j = post("a=meeting_start", FormBody.Builder()
            .add("project_id", pid.toString()).add("title", title).build())
        // Returns only the new meeting's id; joining it takes a separate meetingJoin call.
        return j.getJSONObject("meeting").getInt("id")
    }

    suspend fun meetingJoin(id: Int): JoinResult {
        val j = post("a=meeting_join", FormBody.Builder().add("id", id.toString()).build())
        val m = j.getJSONObject("meeting")
        val b = j.getJSONArray("board")
        val board = (0 until b.length()).map {
            val o = b.getJSONObject(it)
            // Board entries are kept in server order as kind-to-payload pairs, with the payload
            // left as raw text.
            o.getString("kind") to o.optString("payload")
        }
        val ia = j.getJSONArray("ice")
        val ice = (0 until ia.length()).map {
            val o = ia.getJSONObject(it)
            val u = o.getJSONArray("urls")
            IceCfg((0 until u.length()).map { k -> u.getString(k) },
                o.optString("username").ifEmpty { null }, o.optString("credential").ifEmpty { null })
        }
        return JoinResult(m.optString("title"), m.getInt("host_id"),
            j.getInt("seq"), j.getInt("base"), parseState(j.getJSONObject("state")), board, ice)
    }

    // 合并长轮询：信令（增量）+ 成员状态
    suspend fun meetingPoll(id: Int, since: Int, sh: String, wait: Int): PollRes {
        // sh is sent up as given, and the "sh" in the reply is returned for the next call.
        val j = get("a=meeting_poll&id=$id&since=$since&sh=$sh&wait=$wait")
        val a = j.getJSONArray("signals")
        val sigs = (0 until a.length()).map {
            val o = a.getJSONObject(it)
            Signal(o.getInt("id"), o.getInt("from"), o.getString("kind"), o.optString("payload"))
        }
        // last is required; "sh" falls back to "" when the server leaves it out.
        return PollRes(sigs, j.getInt("last"), parseState(j.getJSONObject("state")), j.optString("sh"))
    }

    /**
     * kind and payload are passed through untouched, and to names the receiving member.
     */
    suspend fun meetingSignal(id: Int, to: Int, kind: String, payload: String) {
        post("a=meeting_signal", FormBody.Builder().add("id", id.toString())
            .add("to", to.toString()).add("kind", kind).add("payload", payload).build())
    }

    suspend fun meetingFlags(id: Int, mic: Boolean, cam: Boolean) {
        // Flags go up as "1" or "0", the same encoding parseState reads back for mic and cam.
        post("a=meeting_flags", FormBody.Builder().add("id", id.toString())
            .add("mic", if (mic) "1" else "0").add("cam", if (cam) "1" else "0").build())
    }

    suspend fun meetingPresent(id: Int, type: String) {
        post("a=meeting_present", FormBody.Builder().add("id", id.toString())
            .add("type", type).build())
    }

    suspend fun meetingLeave(id: Int) {
        post("a=meeting_leave", FormBody.Builder().add("id", id.toString()).build())
    }

    suspend fun meetingEnd(id: Int) {
        post("a=meeting_end", FormBody.Builder().add("id", id.toString()).build())
    }

    // ---------- AI 助理 ----------
    fun aiFileUrl(id: Int) = mediaUrl("a=ai_file&id=$id")

    // AI 模型按账号各自记住
    fun aiModelOf(uid: Int): Int = sp.getInt("ai_model_$uid", 0)

    /**
     * Keyed per uid like setLastProject, and aiModelOf returns 0 when nothing has been saved.
     */
    fun setAiModel(uid: Int, id: Int) {
        sp.edit().putInt("ai_model_$uid", id).apply()
    }

    suspend fun aiInfo(): AiInfo {
        val j = get("a=ai_info")
        val a = j.getJSONArray("models")
        val ms = (0 until a.length()).map {
            val o = a.getJSONObject(it)
            AiModel(o.getInt("id"), o.optString("name"), o.optBoolean("vision"))
        }
        // enabled, limit and used default to false and 0 when absent, while the models array is
        // required.
        return AiInfo(j.optBoolean("enabled"), j.optLong("limit"), j.optLong("used"), ms)
    }

    suspend fun aiHistory(before: Int): List<AiMsg> {
        val a = get("a=ai_history&before=$before").getJSONArray("messages")
        return (0 until a.length()).map {
            val o = a.getJSONObject(it)
            // History entries carry attachment type and name only, so local stays null.
            AiMsg(o.getInt("id"), o.getString("role"), o.optString("content"),
                o.optString("att_type"), o.optString("att_name"), o.optString("time"))
        }
    }

    suspend fun aiNew() {
        post("a=ai_new", FormBody.Builder().build())
    }

    // 流式：每行一个 JSON 事件，逐个回调
    suspend fun aiSend(modelId: Int, text: String, file: File?, name: String,
                       onProgress: (Float) -> Unit, onEvent: (JSONObject) -> Unit) =
        withContext(Dispatchers.IO) {
            // Builds the request itself instead of using exec, so the 401 and status handling in
            // exec does not apply here.
            val b = MultipartBody.Builder().setType(MultipartBody.FORM)
                .addFormDataPart("model_id", modelId.toString())
                .addFormDataPart("content", text)
            if (file != null) {
                b.addFormDataPart("name", name)
                    .addFormDataPart("file", name,
                        ProgressBody(file, "application/octet-stream".toMediaType(), onProgress))
            }
            // Only the quota refusal (429) is checked. Every non-empty line of the reply must be one JSON
            // object, or JSONObject throws and stops the stream.
            val r = http.newCall(req("a=ai_send").post(b.build()).build()).execute()
            if (r.code == 429) throw QuotaException(JSONObject(r.body!!.string()).optString("msg", "你的当日额度耗尽"))
            // onEvent runs on the IO dispatcher, once for each line as it arrives, so callers must
            // switch threads for UI work; blank lines are skipped and the loop ends when the
            // stream closes.
            val src = r.body!!.source()
            while (true) {
                val line = src.readUtf8Line() ?: break
                if (line.isEmpty()) continue
                onEvent(JSONObject(line))
            }
        }
}
