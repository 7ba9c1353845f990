package com.fenraro.work

/** 服务端 AI 报出的可用模型 */
data class AiModel(val id: Int, val name: String, val vision: Boolean)
