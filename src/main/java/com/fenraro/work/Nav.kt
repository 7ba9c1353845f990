/*
 * Holds one observable pending conversation shared across components; OpenConv describes the
 * conversation to open, with meetingId defaulting to 0.
 */
package com.fenraro.work

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

// 待打开的对话：跨组件共享的可观察状态。
object Nav { var pending by mutableStateOf<OpenConv?>(null) }
data class OpenConv(val key: String, val title: String, val sub: String, val projectId: Int, val meetingId: Int = 0)
