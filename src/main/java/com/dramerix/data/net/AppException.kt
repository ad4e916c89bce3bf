/*
 * Exception carrying a numeric code alongside its message, code defaulting to zero.
 */
package com.dramerix.data.net

data class AppException(val code: Int = 0, val msg: String?) : Exception(msg)
