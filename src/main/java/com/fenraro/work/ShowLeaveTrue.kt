/*
 * Sets the shared showLeave state to true; HideLeaveDialog resets it.
 */
package com.fenraro.work

import androidx.compose.runtime.MutableState

internal class ShowLeaveTrue(private val showLeave: MutableState<Boolean>) : () -> Unit {
    override fun invoke() {
        showLeave.value = true
    }
}
