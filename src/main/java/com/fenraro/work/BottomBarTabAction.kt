/*
 * Callable that passes its fixed index to the given callback each time it is invoked.
 */
package com.fenraro.work

internal class BottomBarTabAction(private val onTab: (Int) -> Unit, private val index: Int) : () -> Unit {
    override fun invoke() {
        onTab(index)
    }
}
