package com.fenraro.work

/**
 * Equality and hashing compare all four fields, not just id.
 */
data class MeetingInfo(
    val id: Int,//序号
    val title: String,//会议主题
    val hostName: String,//主持人名称
    val count: Int//出席人数
)
