package com.fenraro.work

// 五大分类。
val CATS = listOf(
    "apk" to "安装包",
    "source" to "项目源码",
    "plan" to "策划",
    "art" to "美术资源",
    "audio" to "音频资源",
)

/**
 * Unknown keys fall back to the key itself, e.g. catName("x") returns "x".
 */
fun catName(k: String) = CATS.firstOrNull { it.first == k }?.second ?: k
