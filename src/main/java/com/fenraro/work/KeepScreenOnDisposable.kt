package com.fenraro.work

import android.view.View
import androidx.compose.runtime.DisposableEffectResult

private class KeepScreenOnDisposable(private val view: View) : DisposableEffectResult {
    override fun dispose() {
        // Resets keepScreenOn on disposal so the screen may sleep again.
        view.keepScreenOn = false
    }
}
