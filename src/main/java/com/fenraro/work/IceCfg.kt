/*
 * Holds a list of URLs plus a user and pass that may be null.
 */
package com.fenraro.work

data class IceCfg(val urls: List<String>, val user: String?, val pass: String?)
