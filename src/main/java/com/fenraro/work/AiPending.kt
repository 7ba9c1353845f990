package com.fenraro.work

import java.io.File

/** 待发附件：本地文件 + 原名 + 是否图片 */
data class AiPending(val file: File, val name: String, val isImage: Boolean)
