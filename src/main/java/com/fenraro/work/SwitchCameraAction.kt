/*
 * Forwards each call straight to session.switchCamera, with no checks.
 */
package com.fenraro.work

internal class SwitchCameraAction(private val session: MeetingSession) : () -> Unit {
    override fun invoke() {
        session.switchCamera()
    }
}
