/*
 * Immutable message record with sender details, content, attachment name, size, duration, time and
 * project identity.
 */
package com.fenraro.work

data class Msg(val id: Int, val conv: String, val fromId: Int, val fromName: String, val fromPos: String, val fromAv: String, val type: String, val content: String, val fname: String, val size: Long, val duration: Int, val time: String,
               val projectId: Int, val projectName: String)
