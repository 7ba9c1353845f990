/*
 * Maps a list index to the content type of its message.
 */
package com.fenraro.work

class ChatItemContentType(private val contentType: (Msg) -> Any?, private val items: List<Msg>) : (Int) -> Any? {
    override fun invoke(index: Int) = contentType(items[index])
}
