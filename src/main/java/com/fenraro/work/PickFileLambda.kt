/*
 * Click handler that closes the menu, then opens the document picker.
 */
package com.fenraro.work

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableState

class PickFileLambda(
    private val filePicker: ManagedActivityResultLauncher<Array<String>, Uri?>,
    private val menu: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() { menu.value = false; filePicker.launch(arrayOf("*/*")) }
}
