/*
 * Callable that shows the menu by setting the shared flag to true.
 */
package com.fenraro.work

import androidx.compose.runtime.MutableState

class MenuOpenLambda(
    private val menu: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() { menu.value = true }
}
