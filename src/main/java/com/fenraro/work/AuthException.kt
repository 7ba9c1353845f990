/*
 * Signals a lost login, thrown by Api.exec after it clears the token.
 */
package com.fenraro.work

import java.io.IOException

class AuthException(msg: String) : IOException(msg)
