/*
 * Runs a foreground service that long-polls Api for chat messages while a login token exists. Each
 * non-empty batch goes to Bus and raises one system notification per conversation. onCreate
 * initialises Api, registers both channels and enters the foreground. onStartCommand then starts a
 * single polling coroutine, whose cursor lives in Api.chatSince. Tapping a notification opens
 * MainActivity with extras describing the conversation and any meeting message in it.
 */
package com.fenraro.work

import android.Manifest
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.app.ServiceCompat
import androidx.core.content.ContextCompat
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * 后台长轮询前台服务：循环长轮询，新消息经 Bus 推给 UI；
 * 不在查看该会话时弹系统通知（带进会话直达 Intent）。
 */
class ChatService : Service() {

    /**
     * SupervisorJob keeps the scope usable if one child fails, and the IO dispatcher suits the
     * blocking poll call.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private var job: Job? = null

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        Api.init(applicationContext)
        createChannels()
        // startForeground needs this ongoing, minimum-priority notification; tapping it opens the
        // app with no conversation extras.
        val fg = NotificationCompat.Builder(this, CH_SVC)
            .setSmallIcon(R.drawable.ic_stat)
            .setContentTitle("逆筑工作台")
            .setContentText("消息通知服务运行中")
            .setOngoing(true)
            .setPriority(NotificationCompat.PRIORITY_MIN)
            .setContentIntent(openApp(0, null))
            .build()
        try {
            // From API 34 a foreground service type must be passed, so special-use is declared
            // there and none on earlier versions.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                ServiceCompat.startForeground(
                    this, 1, fg, ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE)
            } else {
                ServiceCompat.startForeground(this, 1, fg, 0)
            }
        } catch (e: Exception) {
            stopSelf()   // 无法进入前台时退出
        }
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // onStartCommand runs on every start and after a sticky restart, so a loop is launched
        // only when none is running, which keeps a single poller.
        if (job?.isActive != true) job = scope.launch { loop() }
        return START_STICKY
    }

    override fun onDestroy() {
        scope.cancel()
        super.onDestroy()
    }

    private suspend fun CoroutineScope.loop() {
        var backoff = 3000L
        while (isActive) {
            if (Api.token.isEmpty()) { stopSelf(); return }   // 未登录则停止
            try {
                val r = Api.poll(Api.chatSince, 20)
                // The cursor advances before dispatch, so the next poll resumes after this batch.
                Api.chatSince = r.last
                backoff = 3000L
                if (r.msgs.isNotEmpty()) {
                    Bus.msgs.emit(r.msgs)
                    notifyMsgs(r.msgs)
                }
            } catch (e: AuthException) {
                stopSelf(); return                             // token 失效：停服务
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // The wait grows by 3 s per consecutive failure up to 30 s (3, 6, 9 … 30 s,
                // reaching the cap on the tenth failure), and a successful poll resets it to 3 s.
                delay(backoff)                                 // 失败退避重试
                backoff = minOf(30000L, backoff + 3000L)
            }
        }
    }

    private fun createChannels() {
        val nm = getSystemService(NotificationManager::class.java)
        nm.createNotificationChannel(
            NotificationChannel(CH_SVC, "后台连接", NotificationManager.IMPORTANCE_MIN)
        )
        nm.createNotificationChannel(
            NotificationChannel(CH_MSG, "消息通知", NotificationManager.IMPORTANCE_HIGH)
        )
    }

    /**
     * The request code keeps PendingIntents apart. SINGLE_TOP reuses a MainActivity already on
     * top, and NEW_TASK is required when starting an activity from a service context.
     */
    private fun openApp(code: Int, c: OpenConv?): PendingIntent {
        val i = Intent(this, MainActivity::class.java)
            .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_NEW_TASK)
        if (c != null) {
            i.putExtra("conv", c.key).putExtra("title", c.title).putExtra("sub", c.sub)
                .putExtra("project_id", c.projectId).putExtra("meeting_id", c.meetingId)
        }
        return PendingIntent.getActivity(
            this, code, i, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
    }

    /** 按会话分组弹系统通知；前台正在查看的会话不弹 */
    private fun notifyMsgs(msgs: List<Msg>) {
        // From API 33 the runtime notification permission is required; without it the whole batch
        // is skipped without notifying.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS)
            != PackageManager.PERMISSION_GRANTED) return
        val nm = NotificationManagerCompat.from(this)
        for ((conv, list) in msgs.groupBy { it.conv }) {
            if (Bus.appVisible && Bus.activeConv == conv) continue   // 前台且在看 → 不打扰
            val last = list.last()
            // Keys beginning with "g" are group chats, which are titled by project name and prefix
            // the sender's name to the preview.
            val group = conv.startsWith("g")
            val title = if (group) "${last.projectName} 项目群" else last.fromName
            val body = (if (group) "${last.fromName}: " else "") + preview(last)
            val mtg = list.lastOrNull { it.type == "meeting" }          // 最近的会议消息
            val openConv = OpenConv(conv, title,
                if (group) "全体成员" else last.fromPos, last.projectId,
                mtg?.let { meetingId(it) } ?: 0)                        // 带着会议ID直达该会议
            // A meeting message in the batch replaces the text. Otherwise several messages get a
            // count prefix, so three messages show "[3条] " before the latest preview.
            val text = when {
                mtg != null -> "${mtg.fromName} 发起了会议：${meetingTitle(mtg)}，点击加入"
                list.size > 1 -> "[${list.size}条] $body"
                else -> body
            }
            val notif = NotificationCompat.Builder(this, CH_MSG)
                .setSmallIcon(R.drawable.ic_stat)
                .setContentTitle(title)
                .setContentText(text)
                .setStyle(NotificationCompat.BigTextStyle().bigText(text))
                .setCategory(NotificationCompat.CATEGORY_MESSAGE)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setDefaults(Notification.DEFAULT_ALL)
                .setAutoCancel(true)
                .setContentIntent(openApp(conv.hashCode(), openConv))
                .build()
            // conv.hashCode is both the request code and the notification id. A later batch for
            // the same conversation therefore replaces its notification, and FLAG_UPDATE_CURRENT
            // refreshes the intent extras.
            try { nm.notify(conv.hashCode(), notif) } catch (e: SecurityException) { /* 无通知权限 */ }
        }
    }

    companion object {
        const val CH_SVC = "chat_svc"
        const val CH_MSG = "chat_msg"

        fun start(ctx: Context) {
            // Does nothing when logged out, matching the loop's own stop on an empty token.
            if (Api.token.isEmpty()) return
            try {
                ContextCompat.startForegroundService(
                    ctx, Intent(ctx, ChatService::class.java))
            } catch (e: Exception) { /* 启动失败则忽略 */ }
        }

        fun stop(ctx: Context) {
            Api.chatSince = 0                     // 重置拉取位置
            ctx.stopService(Intent(ctx, ChatService::class.java))
        }
    }
}
