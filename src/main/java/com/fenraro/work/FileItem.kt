package com.fenraro.work

// ================= 文件 =================
data class FileItem(
    val id: Int, val name: String, val ext: String,
    val size: Long, val uploaderId: Int,
    val uploader: String, val date: String, val version: String,
    val intro: String, val hasIcon: Boolean
)
