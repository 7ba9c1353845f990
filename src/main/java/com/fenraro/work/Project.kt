/*
 * Project record of an id and a name, with value-based equality and copy.
 */
package com.fenraro.work

data class Project(val id: Int, val name: String)
