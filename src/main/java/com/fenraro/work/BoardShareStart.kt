/*
 * Handles the whiteboard control: the caller stops their own board, is refused while they or
 * another participant present something else, or else starts a board.
 */
package com.fenraro.work

import android.content.Context
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class BoardShareStart(
    private val iPresent: Boolean,
    private val presenterType: String?,
    private val scope: CoroutineScope,
    private val ctx: Context,
    private val presenterId: Int,
    private val presenterName: String,
    private val session: MeetingSession,
) : () -> Unit {
    override fun invoke() {
        // iPresent is checked before presenterId, so a caller who is presenting only sees the
        // stop-first message or stops their board.
        if (iPresent && presenterType != "board") {
            ctx.toast("请先停止投屏")
        } else if (iPresent) {
            scope.launch { session.stopBoard() }
        } else if (presenterId != 0) {
            ctx.toast("$presenterName 正在${if (presenterType == "board") "使用白板" else "投屏"}，请等对方结束")
        } else {
            scope.launch {
                // A non-null startBoard result is shown as a toast.
                session.startBoard()?.let { ctx.toast(it) }
            }
        }
    }
}
