/*
 * Shares chat message batches and the current conversation and visibility across the process; msgs
 * buffers up to 64 batches.
 */
package com.fenraro.work

import kotlinx.coroutines.flow.MutableSharedFlow

// 进程内消息总线。
object Bus {
    val msgs = MutableSharedFlow<List<Msg>>(extraBufferCapacity = 64)
    // 当前正在看的会话，没有时为 null。
    @Volatile var activeConv: String? = null
    // 应用是否在前台可见。
    @Volatile var appVisible: Boolean = false
}
