/*
 * Runs the session's poll loop from the base value in the join result.
 */
package com.fenraro.work

import kotlinx.coroutines.CoroutineScope

private class PollLoopAction(private val s: MeetingSession, private val j: JoinResult) :
    suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        s.pollLoop(j.base)
    }
}
