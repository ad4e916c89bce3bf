/*
 * Carries a coupon's status, sign, category, remark, validity and use dates and expiry seconds,
 * along with bar address, logo, contact and date fields.
 */
package com.dramerix.data.model

/**
 * Every property has a default, so an instance can be built with no arguments, and all dates stay
 * as strings that nothing here parses.
 */
data class MyCouponDetails(
    val barAddress: String? = "",
    val barArea: String? = "",
    val barCity: String? = "",
    val barEndDate: String? = "",
    val barLogo: String? = "",
    val barName: String? = "",
    val barProvince: String? = "",
    val barServiceMobile: String? = "",
    val barStartDate: String? = "",
    val couponStatus: Int? = 0,
    val expireSeconds: Int? = 0,
    val id: Int? = 0,
    val sign: String? = "",
    val categoryType: String? = "",
    val categoryTypeDesc: String? = "",
    val remark: String? = "",
    val startDate: String? = "",
    val endDate: String? = "",
    val startUseDate: String? = "",
    val endUseDate: String? = "",
    val useType: String? = "",
)
