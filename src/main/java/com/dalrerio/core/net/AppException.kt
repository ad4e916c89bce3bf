package com.dalrerio.core.net

/**
 * A business error: the code and message of an ApiResponse that was not accepted.
 */
class AppException(val code: Int, message: String?) : Exception(message)
