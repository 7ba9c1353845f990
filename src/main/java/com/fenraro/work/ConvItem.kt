/*
 * Immutable value holding a conversation's key, title, preview, time and unread count.
 */
package com.fenraro.work

data class ConvItem(
    val key: String, val title: String, val sub: String,
    val userId: Int, val av: String, val preview: String, val time: String, val unread: Int
)
