/*
 * Content-type selector that returns null for every item it receives.
 */
package com.fenraro.work

private object NullItemType : (Any?) -> Nothing? {
    override fun invoke(_ignored: Any?) = null
}
