/*
 * Describes one user coupon, with all fields nullable and given defaults.
 */
package com.dramerix.data.model

data class UserCoupon(
        val barName: String? = "",
        val categoryType: String? = "",
        var couponStatus: Int? = 0,
        val createDate: String? = "",
        val id: Int? = 0,
        val remark: String? = "",
        val sign: String? = "",
        val mobile: String? = "",
        val endDate: String? = ""
)
