/*
 * Poll result bundling the received signals, the last value, an MState and sh.
 */
package com.fenraro.work

data class PollRes(val signals: List<Signal>, val last: Int, val state: MState, val sh: String)
