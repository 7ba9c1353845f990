/*
 * Groups a title, integer ids, an MState, string pairs and IceCfg entries.
 */
package com.fenraro.work

data class JoinResult(
    val title: String, val hostId: Int,
    val seq: Int, val base: Int,
    val state: MState, val board: List<Pair<String, String>>, val ice: List<IceCfg>
)
