/*
 * Returns the message's integer id for any message passed in.
 */
package com.fenraro.work

object MsgIdSelector : (Msg) -> Int {
    override fun invoke(it: Msg) = it.id
}
