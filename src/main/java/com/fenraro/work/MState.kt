/*
 * Immutable snapshot of status, title and ids with an MMember list; equality compares every field.
 */
package com.fenraro.work

data class MState(
    val status: Int, val title: String, val hostId: Int,
    val presenterId: Int,
    val presenterType: String, val members: List<MMember>
)
