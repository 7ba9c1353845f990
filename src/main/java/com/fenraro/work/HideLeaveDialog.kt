/*
 * Resets the shared showLeave state to false; ShowLeaveTrue sets it.
 */
package com.fenraro.work

import androidx.compose.runtime.MutableState

internal class HideLeaveDialog(private val showLeave: MutableState<Boolean>) : () -> Unit {
    override fun invoke() {
        showLeave.value = false
    }
}
