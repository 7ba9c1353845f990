/*
 * Callable wrapper that delegates directly to the supplied onClose callback.
 */
package com.fenraro.work

private class MediaViewerCloseAction(private val onClose: () -> Unit) : () -> Unit {
    override fun invoke() = onClose()
}
