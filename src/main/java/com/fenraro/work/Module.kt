/*
 * ModuleScreen lists one category's files for a project and shows a loading, error, empty or list
 * state. A tap on an APK opens a download/delete dialog. A tap on an image or video opens a
 * full-screen preview, and any other file is downloaded to cache and then opened. The composable
 * creates and owns all the MutableState holders. It passes them to top-level helpers, which change
 * them from coroutines started in its remembered scope. A non-null busyText shows the progress
 * overlay, and a null prog makes that progress indeterminate. Below Android Q, a download first
 * asks for storage permission and holds the file in pendingDl until the permission result comes
 * back.
 */
package com.fenraro.work

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.sp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.core.content.ContextCompat
import coil.compose.AsyncImage
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

@Composable
fun ModuleScreen(user: User, project: Project, cat: String, onBack: () -> Unit) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    // A category missing from perms counts as level 0. Level 2 or higher shows the add button, and
    // canDelete decides delete rights from the same value.
    val level = user.perms[cat] ?: 0
    val items = remember { mutableStateOf<List<FileItem>>(emptyList()) }
    val loading = remember { mutableStateOf(true) }
    val error = remember { mutableStateOf<String?>(null) }
    val showAdd = remember { mutableStateOf(false) }
    val delTarget = remember { mutableStateOf<FileItem?>(null) }
    val preview = remember { mutableStateOf<FileItem?>(null) }
    val busyText = remember { mutableStateOf<String?>(null) }   // 非 null 时显示进度遮罩
    val prog = remember { mutableStateOf<Float?>(null) }        // 遮罩进度；null = 不定进度
    val actionTarget = remember { mutableStateOf<FileItem?>(null) } // 点击列表项后的操作窗
    val pendingDl = remember { mutableStateOf<FileItem?>(null) }    // 权限回调后续执行

    // Each call starts a new coroutine that updates the shared states. The first composition, the
    // retry button, a successful submit and a successful delete all call it.
    fun load() = loadFiles(scope, project, cat, loading, error, items)

    // 存储权限回调（Android 9 及以下写公共目录需要）
    val permLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        val f = pendingDl.value; pendingDl.value = null
        if (granted && f != null) doDownload(ctx, scope, busyText, prog, f) else toast(ctx, "需要存储权限才能下载")
    }
    // Binds the top-level download helper to this screen's launcher and state holders, so callers
    // only pass the file.
    fun download(f: FileItem) = download(ctx, permLauncher, pendingDl, scope, busyText, prog, f)

    // Keyed on cat, so the list loads on first composition and again whenever the category
    // changes.
    LaunchedEffect(cat) { load() }

    Column(Modifier.fillMaxSize().systemBarsPadding()) {
        Row(
            Modifier.fillMaxWidth().padding(horizontal = 8.dp, vertical = 10.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            IconButton(onClick = onBack, modifier = Modifier.size(48.dp)) {
                Icon(Icons.AutoMirrored.Filled.ArrowBack, null, tint = Ink, modifier = Modifier.size(24.dp))
            }
            Text(catName(cat), color = Ink, fontSize = 20.sp, fontWeight = FontWeight.Bold, textAlign = TextAlign.Center,
                modifier = Modifier.weight(1f))
            if (level >= 2) {
                IconButton(onClick = { showAdd.value = true }, modifier = Modifier.size(48.dp)) {
                    Icon(Icons.Default.Add, null, tint = Ink, modifier = Modifier.size(26.dp))
                }
            } else Spacer(Modifier.size(48.dp))
        }

        Box(Modifier.weight(1f).fillMaxWidth()) {
            // Branch order sets priority: loading hides any old error, and an error hides the
            // empty-list text. loadFiles clears error at the start of each attempt.
            when {
                loading.value -> CircularProgressIndicator(Modifier.align(Alignment.Center), color = SkyDeep)
                error.value != null -> Column(Modifier.align(Alignment.Center), horizontalAlignment = Alignment.CenterHorizontally) {
                    Text(error.value!!, color = InkSoft)
                    TextButton(onClick = { load() }) { Text("重试", color = SkyDeep) }
                }
                items.value.isEmpty() -> Text("暂无文件", color = InkSoft, modifier = Modifier.align(Alignment.Center))
                else -> LazyColumn(
                    contentPadding = PaddingValues(start = 16.dp, end = 16.dp, top = 4.dp, bottom = 24.dp),
                    verticalArrangement = Arrangement.spacedBy(10.dp)
                ) {
                    // Rows are keyed by id, so ids must be unique within the list, or LazyColumn
                    // rejects the duplicate keys.
                    items(items.value, key = { it.id }) { f ->
                        Box(
                            Modifier.fillMaxWidth()
                                .clip(RoundedCornerShape(20.dp)).background(Color.White.copy(alpha = 0.78f))
                                .clickable { if (f.ext.lowercase() == "apk") actionTarget.value = f else openFile(scope, preview, ctx, busyText, prog, f) }
                        ) {
                            // APK 用专属样式（大图标 + 版本），其它类型用普通样式
                            if (f.ext.lowercase() == "apk") ApkRow(f) else FileRow(f)
                        }
                    }
                }
            }
        }
    }

    // The dialog's callback gets a Boolean, and the list reloads only when it is true. Closing the
    // dialog without submitting leaves the list as it is.
    if (showAdd.value) SubmitDialog(user, project, cat) { showAdd.value = false; if (it) load() }

    // APK 选择窗：点击安装包后弹出，选「下载」或「删除」
    actionTarget.value?.let { f ->
        AlertDialog(
            onDismissRequest = { actionTarget.value = null },
            shape = RoundedCornerShape(28.dp),
            containerColor = Color.White.copy(alpha = 0.96f),
            title = { Text(f.name.substringBeforeLast('.', f.name), maxLines = 1, overflow = TextOverflow.Ellipsis) },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                    Box(
                        Modifier.fillMaxWidth().clip(RoundedCornerShape(20.dp)).background(SkyPale)
                            .clickable { actionTarget.value = null; download(f) }
                            .padding(16.dp),
                        contentAlignment = Alignment.Center
                    ) { Text("下载", color = SkyDeep, fontWeight = FontWeight.Medium) }
                    Box(
                        Modifier.fillMaxWidth().clip(RoundedCornerShape(20.dp)).background(Color(0xFFFFECEC))
                            .clickable(onClick = FileDeleteRequestAction(f, ctx, actionTarget, level, user, delTarget))
                            .padding(16.dp),
                        contentAlignment = Alignment.Center
                    ) { Text("删除", color = Color(0xFFE5484D), fontWeight = FontWeight.Medium) }
                }
            },
            confirmButton = {},
            dismissButton = { TextButton(onClick = { actionTarget.value = null }) { Text("取消", color = InkSoft) } }
        )
    }

    // Delete confirmation. delTarget is cleared only after Api.delete returns, so after a failure
    // the dialog stays open and a toast shows the error.
    delTarget.value?.let { f ->
        AlertDialog(
            onDismissRequest = { delTarget.value = null },
            shape = RoundedCornerShape(28.dp),
            title = { Text("删除文件") },
            text = { Text("确定删除「${f.name}」吗？此操作不可恢复。") },
            confirmButton = {
                TextButton(onClick = {
                    scope.launch {
                        // The order is delete, close the dialog, toast, then reload, so the
                        // removed row disappears only after the server call succeeds.
                        try { Api.delete(f.id); delTarget.value = null; toast(ctx, "已删除"); load() }
                        catch (e: Exception) { toast(ctx, e.message ?: "删除失败") }
                    }
                }) { Text("删除", color = Color(0xFFE5484D)) }
            },
            dismissButton = { TextButton(onClick = { delTarget.value = null }) { Text("取消", color = InkSoft) } }
        )
    }

    // These overlays are composed after the main Column, so they appear above the list.
    preview.value?.let { f -> MediaPreview(f) { preview.value = null } }
    busyText.value?.let { t -> ProgressDialog(t, prog.value) }
}

/**
 * Level 3 or higher may delete any file, and level 2 may delete only its own uploads. Example:
 * level 2, uploaderId 7 and user.id 5 gives false. Any level below 2 gives false.
 */
internal fun canDelete(level: Int, user: User, f: FileItem) =
    level >= 3 || (level == 2 && f.uploaderId == user.id)

@Composable
internal fun FileRow(f: FileItem) {
    Column(Modifier.padding(16.dp)) {
        Text(f.name.substringBeforeLast('.', f.name), color = Ink, fontSize = 16.sp,
            fontWeight = FontWeight.Medium, maxLines = 2, overflow = TextOverflow.Ellipsis)
        Spacer(Modifier.height(4.dp))
        // A blank extension shows the placeholder text. For example, "pdf" renders as "PDF ·
        // uploader · date".
        Text("${f.ext.uppercase().ifBlank { "未知" }} · ${f.uploader} · ${f.date}",
            color = InkSoft, fontSize = 12.sp)
    }
}

@Composable
internal fun ApkRow(f: FileItem) {
    Row(Modifier.padding(14.dp), verticalAlignment = Alignment.Top) {
        // 大方形图标：有图标时显示真实图标，否则显示 APK 字样占位
        Box(
            Modifier.size(60.dp).clip(RoundedCornerShape(16.dp)).background(SkyPale),
            contentAlignment = Alignment.Center
        ) {
            // hasIcon chooses between loading the server icon by file id and showing a text
            // placeholder in the same 60dp square.
            if (f.hasIcon) {
                AsyncImage(model = Api.iconUrl(f.id), contentDescription = null,
                    contentScale = ContentScale.Crop, modifier = Modifier.fillMaxSize())
            } else Text("APK", color = SkyDeep, fontSize = 14.sp, fontWeight = FontWeight.Bold)
        }
        Spacer(Modifier.width(12.dp))
        Column(Modifier.weight(1f)) {
            Text(f.name.substringBeforeLast('.', f.name), color = Ink, fontSize = 16.sp,
                fontWeight = FontWeight.Medium, maxLines = 1, overflow = TextOverflow.Ellipsis)
            Text("版本 ${f.version}", color = SkyDeep, fontSize = 13.sp)
            // The size always appears. The intro is appended after a separator only when it is not
            // blank, and the text is cut off after three lines.
            Text(buildString {
                append(fmtSize(f.size))
                if (f.intro.isNotBlank()) append(" · ${f.intro}")
            }, color = InkSoft, fontSize = 12.sp, maxLines = 3, overflow = TextOverflow.Ellipsis)
        }
    }
}

@Composable
fun MediaPreview(f: FileItem, onClose: () -> Unit) {
    // Images are shown with AsyncImage. Any other extension goes to the WebView branch, and
    // openFile only sends image or video extensions here.
    MediaViewer(Api.fileUrl(f.id), f.ext.lowercase() in IMG_EXT, onClose)
}

/** 全屏查看：图片放大展示，视频用内嵌 WebView 播放 */
@SuppressLint("SetJavaScriptEnabled")
@Composable
fun MediaViewer(url: String, isImg: Boolean, onClose: () -> Unit) {
    // Turning off the platform default width lets the dialog fill the whole screen instead of a
    // centered card.
    Dialog(onDismissRequest = onClose, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        Box(Modifier.fillMaxSize().background(Color.Black), contentAlignment = Alignment.TopStart) {
            if (isImg) AsyncImage(
                model = url, contentDescription = null, contentScale = ContentScale.Fit,
                modifier = Modifier.fillMaxSize().clickable { onClose() }
            ) else AndroidView(factory = {
                WebView(it).apply {
                    // JavaScript and DOM storage are enabled for the loaded page, and media may
                    // start playing without a tap.
                    settings.javaScriptEnabled = true
                    settings.domStorageEnabled = true
                    settings.mediaPlaybackRequiresUserGesture = false
                    // With a plain WebViewClient set, navigation stays inside this WebView instead
                    // of handing the URL to an external browser.
                    webViewClient = WebViewClient()
                    loadUrl(url)
                }
            }, modifier = Modifier.fillMaxSize())
            // 简洁叉号
            Text(
                "✕", color = Color.White, fontSize = 18.sp,
                modifier = Modifier.align(Alignment.TopEnd).statusBarsPadding().padding(16.dp)
                    .clip(RoundedCornerShape(50)).background(Color.White.copy(alpha = 0.25f))
                    .clickable { onClose() }.padding(horizontal = 14.dp, vertical = 6.dp)
            )
        }
    }
}

internal fun openFile(
    scope: CoroutineScope, preview: MutableState<FileItem?>, ctx: Context,
    busyText: MutableState<String?>, prog: MutableState<Float?>, f: FileItem
) {
    val ext = f.ext.lowercase()
    // Images and videos skip the download entirely. Setting preview makes ModuleScreen show
    // MediaPreview.
    if (ext in IMG_EXT || ext in VID_EXT) { preview.value = f; return }
    scope.launch {
        // APKs get their own overlay text. Starting prog at 0f makes the overlay determinate, and
        // the callback moves it forward as data arrives.
        busyText.value = if (ext == "apk") "正在下载安装包…" else "正在下载…"
        prog.value = 0f
        try {
            val tmp = Api.downloadToCache(ctx, f) { prog.value = it }
            // The overlay is cleared before the downloaded file is opened, and the catch branch
            // clears it too, so it never stays on screen.
            busyText.value = null; prog.value = null
            openFile(ctx, tmp, ext)
        } catch (e: Exception) { busyText.value = null; prog.value = null; toast(ctx, e.message ?: "下载失败") }
    }
}

internal fun loadFiles(
    scope: CoroutineScope, project: Project, cat: String, loading: MutableState<Boolean>,
    error: MutableState<String?>, items: MutableState<List<FileItem>>
) {
    scope.launch {
        // Resets error before each attempt so a retry shows the spinner instead of the old
        // message.
        loading.value = true; error.value = null
        // On failure, items keeps the previous list. loading is set to false after both the
        // success and the failure path.
        try { items.value = Api.files(project.id, cat) }
        catch (e: Exception) { error.value = e.message ?: "加载失败" }
        loading.value = false
    }
}

// 下载（无预览）：先弹窗显示进度，下载+保存全部完成后才关闭
internal fun doDownload(
    ctx: Context, scope: CoroutineScope, busyText: MutableState<String?>, prog: MutableState<Float?>, f: FileItem
) {
    scope.launch {
        busyText.value = "正在下载…"; prog.value = 0f
        try {
            val tmp = Api.downloadToCache(ctx, f) { prog.value = it }
            // Setting prog to null switches the overlay to indeterminate while the file is saved,
            // because saving reports no progress.
            prog.value = null
            busyText.value = "正在保存…"
            // saveDownload runs on the IO dispatcher, so the file copy stays off the main thread
            // while the overlay shows "saving".
            withContext(Dispatchers.IO) { saveDownload(ctx, tmp, f) }
            toast(ctx, "已保存到“下载/NiGoWork”")
        } catch (e: Exception) { toast(ctx, e.message ?: "下载失败") }
        // Runs after both success and failure, so the overlay is closed only once the save or the
        // error toast has finished.
        busyText.value = null; prog.value = null
    }
}

internal fun download(
    ctx: Context, permLauncher: ManagedActivityResultLauncher<String, Boolean>, pendingDl: MutableState<FileItem?>,
    scope: CoroutineScope, busyText: MutableState<String?>, prog: MutableState<Float?>, f: FileItem
) {
    // Storage permission is checked only below Android Q (API 29). On Q and above, or once
    // permission is granted, the download starts at once.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q
        && ContextCompat.checkSelfPermission(ctx, Manifest.permission.WRITE_EXTERNAL_STORAGE)
            != PackageManager.PERMISSION_GRANTED) {
        // The file is stored before the request is launched, so the launcher callback in
        // ModuleScreen can continue with it.
        pendingDl.value = f
        permLauncher.launch(Manifest.permission.WRITE_EXTERNAL_STORAGE)
    } else doDownload(ctx, scope, busyText, prog, f)
}
