/*
 * Click handler that closes the menu, then opens the picker filtered to images.
 */
package com.fenraro.work

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableState

class PickImageLambda(
    private val imgPicker: ManagedActivityResultLauncher<Array<String>, Uri?>,
    private val menu: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() { menu.value = false; imgPicker.launch(arrayOf("image/*")) }
}
