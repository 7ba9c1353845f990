/*
 * Key function that returns null for every input it receives.
 */
package com.fenraro.work

object ChatItemDefaultKey : (Any?) -> Any? {
    override fun invoke(it: Any?): Any? = null
}
