package com.fenraro.work

// ================= 会议 =================
data class MMember(
    val seq: Int, val id: Int, val name: String, val pos: String,
    val av: String, val mic: Boolean, val cam: Boolean
)
