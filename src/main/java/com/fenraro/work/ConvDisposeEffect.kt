/*
 * On dispose, clears Bus.activeConv only if it still names this conversation, then stops
 * VoicePlayer.
 */
package com.fenraro.work

import androidx.compose.runtime.DisposableEffectResult

class ConvDisposeEffect(private val conv: OpenConv) : DisposableEffectResult {
    override fun dispose() {
        if (Bus.activeConv == conv.key) Bus.activeConv = null
        VoicePlayer.stop()
    }
}
