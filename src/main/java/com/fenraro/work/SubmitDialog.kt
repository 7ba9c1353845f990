package com.fenraro.work

import android.content.Context
import android.graphics.Bitmap
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.core.graphics.drawable.toBitmap
import java.io.ByteArrayOutputStream
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** 上传文件：选文件 → 名称/版本/简介 → 上传（带进度）。APK 自动读出版本号和图标。 */
@Composable
fun SubmitDialog(user: User, project: Project, cat: String, onDone: (Boolean) -> Unit) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    val picked = remember { mutableStateOf<Pair<File, String>?>(null) }
    val name = remember { mutableStateOf("") }
    val version = remember { mutableStateOf("") }
    val intro = remember { mutableStateOf("") }
    val apk = remember { mutableStateOf<ApkInfo?>(null) }
    val busy = remember { mutableStateOf(false) }
    val prog = remember { mutableStateOf<Float?>(null) }

    val picker = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        if (uri != null) scope.launch {
            try {
                val p = withContext(Dispatchers.IO) { copyToCache(ctx, uri) }
                picked.value = p; name.value = p.second
                if (cat == "apk") {
                    apk.value = withContext(Dispatchers.IO) { readApk(ctx, p.first) }
                    apk.value?.let { version.value = it.versionName }
                }
            } catch (e: Exception) { toast(ctx, e.message ?: "读取文件失败") }
        }
    }

    // 上传中不可关闭
    Dialog(onDismissRequest = if (busy.value) ProgressDialogNoOp else ({ onDone(false) })) {
        Column(
            Modifier.clip(RoundedCornerShape(28.dp)).background(Color.White).padding(24.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            Text("上传到「${catName(cat)}」", color = Ink, fontSize = 18.sp, fontWeight = FontWeight.Bold)
            Text(
                picked.value?.let { (f, n) -> "$n · ${fmtSize(f.length())}" } ?: "选择文件",
                color = SkyDeep, fontWeight = FontWeight.Medium,
                modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(20.dp)).background(SkyPale)
                    .clickable(enabled = !busy.value) {
                        picker.launch(arrayOf(if (cat == "apk") "application/vnd.android.package-archive" else "*/*"))
                    }.padding(16.dp)
            )
            NiField(name.value, { name.value = it }, "名称")
            NiField(version.value, { version.value = it }, "版本")
            NiField(intro.value, { intro.value = it }, "简介", singleLine = false)
            if (busy.value) ProgressRing(prog.value, 56.dp, Modifier.align(Alignment.CenterHorizontally))
            else Row(verticalAlignment = Alignment.CenterVertically) {
                TextButton(onClick = { onDone(false) }) { Text("取消", color = InkSoft) }
                BlueButton("上传", Modifier.weight(1f), enabled = picked.value != null && name.value.isNotBlank()) {
                    val f = picked.value!!.first
                    busy.value = true; prog.value = 0f
                    scope.launch {
                        try {
                            Api.upload(project.id, cat, f, name.value.trim(), version.value.trim(),
                                intro.value.trim(), apk.value?.icon, ProgressUpdate(prog))
                            toast(ctx, "上传成功")
                            onDone(true)
                        } catch (e: Exception) { busy.value = false; toast(ctx, e.message ?: "上传失败") }
                    }
                }
            }
        }
    }
}

// 从安装包读版本号和图标；不是可解析的 APK 时返回 null
private fun readApk(ctx: Context, f: File): ApkInfo? {
    val pm = ctx.packageManager
    val info = pm.getPackageArchiveInfo(f.path, 0) ?: return null
    val icon = info.applicationInfo?.let { ai ->
        // 未安装的包要指明路径才能读到其中的资源
        ai.sourceDir = f.path; ai.publicSourceDir = f.path
        val out = ByteArrayOutputStream()
        ai.loadIcon(pm).toBitmap().compress(Bitmap.CompressFormat.PNG, 100, out)
        out.toByteArray()
    }
    return ApkInfo(info.versionName ?: "", icon)
}
