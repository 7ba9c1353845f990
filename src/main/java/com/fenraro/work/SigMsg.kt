/*
 * Plain holder of a target id, a kind string and a payload string.
 */
package com.fenraro.work

internal class SigMsg(val to: Int, val kind: String, val payload: String)
