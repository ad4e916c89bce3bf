/*
 * Wraps a Data value, which defaults to a new Data(), with a code and a message.
 */
package com.dramerix.data.model

data class CheckUpdate(
    val data: Data? = Data(),
    val code: Int? = 0,
    val message: String? = ""
)
