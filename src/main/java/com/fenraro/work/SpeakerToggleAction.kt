/*
 * Flips the speaker by applying the inverse of session.speaker.
 */
package com.fenraro.work

internal class SpeakerToggleAction(private val session: MeetingSession) : () -> Unit {
    override fun invoke() {
        session.applySpeaker(!session.speaker)
    }
}
