/*
 * Nullable user record of header image, mobile and type, defaulting to empty values.
 */
package com.dramerix.data.model

data class OneUser(
        val headerImg: String? = "",
        val mobile: String? = "",
        val userType: Int? = 0
)
