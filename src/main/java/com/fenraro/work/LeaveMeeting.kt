/*
 * Hides the leave dialog at once, then in a coroutine ends the meeting for everyone before calling
 * onExit.
 */
package com.fenraro.work

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class LeaveMeeting(
    private val scope: CoroutineScope,
    private val showLeave: MutableState<Boolean>,
    private val session: MeetingSession,
    private val onExit: () -> Unit,
) : () -> Unit {
    override fun invoke() {
        showLeave.value = false
        scope.launch {
            session.endForAll()
            // Runs only after endForAll returns; an exception there skips it.
            onExit()
        }
    }
}
