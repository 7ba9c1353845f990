/*
 * Maps a list index to its message's key; bad indexes throw.
 */
package com.fenraro.work

class ChatItemKey(private val key: (Msg) -> Any, private val items: List<Msg>) : (Int) -> Any {
    override fun invoke(index: Int) = key(items[index])
}
