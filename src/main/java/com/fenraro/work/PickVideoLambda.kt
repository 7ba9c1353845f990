/*
 * Click handler that closes the menu, then opens the picker filtered to videos.
 */
package com.fenraro.work

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableState

class PickVideoLambda(
    private val vidPicker: ManagedActivityResultLauncher<Array<String>, Uri?>,
    private val menu: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() { menu.value = false; vidPicker.launch(arrayOf("video/*")) }
}
