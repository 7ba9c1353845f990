/*
 * Callable that clears the action target, then stages the file in delTarget when canDelete permits
 * it, or otherwise shows a refusal toast.
 */
package com.fenraro.work

import android.content.Context
import androidx.compose.runtime.MutableState

internal class FileDeleteRequestAction(
    private val f: FileItem,
    private val ctx: Context,
    private val actionTarget: MutableState<FileItem?>,
    private val level: Int,
    private val user: User,
    private val delTarget: MutableState<FileItem?>
) : () -> Unit {
    override fun invoke() {
        actionTarget.value = null
        if (canDelete(level, user, f)) delTarget.value = f else toast(ctx, "无删除权限")
    }
}
