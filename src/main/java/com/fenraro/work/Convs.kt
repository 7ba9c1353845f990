package com.fenraro.work

// ================= 聊天 =================
data class Convs(val group: ConvItem, val members: List<ConvItem>)
