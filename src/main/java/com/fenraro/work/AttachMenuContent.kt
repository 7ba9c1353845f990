/*
 * Fills a dropdown menu with three entries for attaching a photo, a video or a file, each wired to
 * its own picker launcher.
 */
package com.fenraro.work

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

class AttachMenuContent(
    private val imgPicker: ManagedActivityResultLauncher<Array<String>, Uri?>,
    private val menu: MutableState<Boolean>,
    private val vidPicker: ManagedActivityResultLauncher<Array<String>, Uri?>,
    private val filePicker: ManagedActivityResultLauncher<Array<String>, Uri?>,
) {
    @Composable
    operator fun invoke(menuScope: ColumnScope) {
        // The order of the items sets their order on screen. All three share one menu state, so
        // any choice hides the menu before its picker opens.
        DropdownMenuItem(text = { Text("照片") }, onClick = PickImageLambda(imgPicker, menu))
        DropdownMenuItem(text = { Text("视频") }, onClick = PickVideoLambda(vidPicker, menu))
        DropdownMenuItem(text = { Text("文件") }, onClick = PickFileLambda(filePicker, menu))
    }
}
