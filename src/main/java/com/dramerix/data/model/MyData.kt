/*
 * Groups a user's mobile, nickname, header image and VIP dates with a list of CouponVos, all
 * nullable with defaults.
 */
package com.dramerix.data.model

data class MyData(
    val mobile: String? = "",
    val nickName: String? = "",
    val headerImg: String? = "",
    val vipExpireDay: Int? = 0,
    val vipPayDate: String? = "",
    val vipExpireDate: String? = "",
    val couponListVos: List<CouponVos>? = emptyList(),
)
