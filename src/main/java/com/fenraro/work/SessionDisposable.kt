/*
 * Compose effect cleanup that closes the meeting session on disposal.
 */
package com.fenraro.work

import androidx.compose.runtime.DisposableEffectResult

internal class SessionDisposable(private val session: MeetingSession) : DisposableEffectResult {
    override fun dispose() {
        session.close()
    }
}
