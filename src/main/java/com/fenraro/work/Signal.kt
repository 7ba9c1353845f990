/*
 * Data record of an id, a from id, a kind and a payload, compared by value.
 */
package com.fenraro.work

data class Signal(val id: Int, val from: Int, val kind: String, val payload: String)
