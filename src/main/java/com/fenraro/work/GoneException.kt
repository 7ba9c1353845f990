/*
 * IOException subtype carrying only a message, so IOException handlers catch it too.
 */
package com.fenraro.work

import java.io.IOException

class GoneException(msg: String) : IOException(msg)
