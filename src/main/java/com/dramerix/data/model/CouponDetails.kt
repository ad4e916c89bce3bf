/*
 * Holds one coupon's details as a data class whose properties are all nullable but default to an
 * empty string, zero or false, so an instance can be built with no arguments.
 */
package com.dramerix.data.model

data class CouponDetails(
    val barAddress: String? = "",
    val barArea: String? = "",
    val barCity: String? = "",
    val barEndDate: String? = "",
    val barLogo: String? = "",
    val barName: String? = "",
    val barProvince: String? = "",
    val barServiceMobile: String? = "",
    val barStartDate: String? = "",
    val categoryType: Int? = 0,
    val categoryTypeDesc: String? = "",
    val id: Int? = 0,
    val receivedType: Int? = 0,
    val remark: String? = "",
    val type: Int? = 0,
    val begin: Boolean? = false,

    val startDate: String? = "",
    val endDate: String? = "",
    val startUseDate: String? = "",
    val endUseDate: String? = "",
    val useType: String? = "",
)
