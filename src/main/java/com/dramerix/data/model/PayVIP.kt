/*
 * Carries payment request fields, all nullable strings defaulting to empty.
 */
package com.dramerix.data.model

data class PayVIP(
        val `package`: String? = "",
        val alipay: String? = "",
        val appid: String? = "",
        val noncestr: String? = "",
        val partnerid: String? = "",
        val prepayid: String? = "",
        val sign: String? = "",
        val timestamp: String? = ""
)
