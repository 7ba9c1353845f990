/*
 * Flips the microphone by applying the inverse of session.mic.
 */
package com.fenraro.work

internal class ToggleMicAction(private val session: MeetingSession) : () -> Unit {
    override fun invoke() {
        session.applyMic(!session.mic)
    }
}
