/*
 * User profile record with a project list and a string-keyed integer map; canMeeting defaults to
 * false.
 */
package com.fenraro.work

data class User(
    val id: Int,
    val username: String,
    val name: String,
    val studio: String,
    val position: String,
    val phone: String,
    val avatarVer: String,
    val projects: List<Project>,
    val perms: Map<String, Int>,
    val canMeeting: Boolean = false,
)
