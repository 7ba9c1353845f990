/*
 * Singleton key selector returning a FileItem's id, typed as Any.
 */
package com.fenraro.work

private object FileItemIdSelector : (FileItem) -> Any {
    override fun invoke(file: FileItem) = file.id
}
