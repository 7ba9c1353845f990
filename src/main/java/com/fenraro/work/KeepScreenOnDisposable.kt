/*
 * Compose effect cleanup that clears the view's keep-screen-on flag on disposal.
 */
package com.fenraro.work

import android.view.View
import androidx.compose.runtime.DisposableEffectResult

internal class KeepScreenOnDisposable(private val view: View) : DisposableEffectResult {
    override fun dispose() {
        view.keepScreenOn = false
    }
}
