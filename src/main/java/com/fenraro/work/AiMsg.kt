/*
 * One AI chat message, whose attachment fields default to empty and whose local file is null
 * unless one is set.
 */
package com.fenraro.work

import java.io.File

data class AiMsg(
    val id: Int,
    val role: String,
    val content: String,
    val attType: String = "",    // 附件类型，默认为空
    val attName: String = "",    // 附件文件名
    val time: String = "",
    val local: File? = null      // 本地附件
)
