package com.fenraro.work

import java.io.IOException

/**
 * A failed request; the message is the server's "msg" or the HTTP status.
 */
class ApiException(msg: String) : IOException(msg)
