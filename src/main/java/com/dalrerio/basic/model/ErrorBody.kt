/*
 * Holds the code and message parsed from a failed HTTP response body.
 */
package com.dalrerio.basic.model

data class ErrorBody constructor(
	val code: Int? = 0,
	val message: String? = ""
)
