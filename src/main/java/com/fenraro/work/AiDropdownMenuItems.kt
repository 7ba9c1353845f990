/*
 * Composable that emits two dropdown entries, image upload and document upload, each wired to a
 * click handler object built from the constructor's launchers and menu flag. The image handler
 * also receives the current model and the context, while the document handler only needs its
 * picker and the menu flag.
 */
package com.fenraro.work

import android.content.Context
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

// 下拉菜单里的两项：上传图片与上传文档
class AiDropdownMenuItems(
    private val cur: AiModel,
    private val ctx: Context,
    private val imgPicker: ManagedActivityResultLauncher<Array<String>, Uri?>,
    private val menuState: MutableState<Boolean>,
    private val filePicker: ManagedActivityResultLauncher<Array<String>, Uri?>,
) {
    @Composable
    operator fun invoke() {
        // Handler objects are built inline, so each recomposition creates fresh instances.
        DropdownMenuItem(
            text = { Text("上传图片") },
            onClick = AiMenuImageClick(cur, ctx, imgPicker, menuState),
        )
        DropdownMenuItem(
            text = { Text("上传文档") },
            onClick = AiMenuFileClick(filePicker, menuState),
        )
    }
}
