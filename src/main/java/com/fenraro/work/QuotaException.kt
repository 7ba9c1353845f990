/*
 * IOException subtype carrying only a message, so IOException handlers also catch it.
 */
package com.fenraro.work

import java.io.IOException

class QuotaException(msg: String) : IOException(msg)
