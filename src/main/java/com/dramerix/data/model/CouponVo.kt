/*
 * Immutable coupon record in which every field is nullable and defaults to an empty string or
 * zero.
 */
package com.dramerix.data.model

data class CouponVo(
    val barLogo: String? = "",
    val barName: String? = "",
    val categoryType: String? = "",
    val id: Int? = 0,
    val remark: String? = ""
)
