/*
 * An exception type that carries a numeric error code with its message.
 */
package com.cymevia.sdk

class KPError(val code: Int, message: String) : Throwable(message)
