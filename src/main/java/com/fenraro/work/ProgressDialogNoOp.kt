/*
 * Shared no-argument callback whose invoke does nothing and returns Unit.
 */
package com.fenraro.work

internal object ProgressDialogNoOp : () -> Unit {
    override fun invoke() = Unit
}
