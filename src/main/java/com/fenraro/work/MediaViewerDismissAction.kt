/*
 * Callable for the dismiss path; invoking it runs onClose unchanged.
 */
package com.fenraro.work

private class MediaViewerDismissAction(private val onClose: () -> Unit) : () -> Unit {
    override fun invoke() = onClose()
}
