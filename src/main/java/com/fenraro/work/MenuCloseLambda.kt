/*
 * Callable that hides the menu by setting the shared flag to false.
 */
package com.fenraro.work

import androidx.compose.runtime.MutableState

class MenuCloseLambda(
    private val menu: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() { menu.value = false }
}
