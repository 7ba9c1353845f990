/*
 * Flips voiceMode between true and false each time it runs.
 */
package com.fenraro.work

import androidx.compose.runtime.MutableState

class VoiceModeToggle(private val voiceMode: MutableState<Boolean>) : () -> Unit {
    override fun invoke() { voiceMode.value = !voiceMode.value }
}
