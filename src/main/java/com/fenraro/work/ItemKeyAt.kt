/*
 * Maps a list index to a key by applying key to that item.
 */
package com.fenraro.work

private class ItemKeyAt(private val key: (Any?) -> Any, private val items: List<Any?>) : (Int) -> Any {
    override fun invoke(index: Int) = key(items[index])
}
