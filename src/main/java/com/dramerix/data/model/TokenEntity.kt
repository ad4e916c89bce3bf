/*
 * Holds access and refresh tokens; both are non-null and required, with no defaults.
 */
package com.dramerix.data.model

data class TokenEntity(
    val access_token: String,
    val refresh_token: String
)
