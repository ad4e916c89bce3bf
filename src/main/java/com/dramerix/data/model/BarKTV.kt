/*
 * Immutable record of twenty nullable fields, each defaulting to an empty string or zero, so one
 * can be built with no arguments at all.
 */
package com.dramerix.data.model

/**
 * The generated equals, hashCode and copy compare or copy all twenty fields together.
 */
data class BarKTV(
    val barAddress: String? = "",
    val barArea: String? = "",
    val barCity: String? = "",
    val barEndDate: String? = "",
    val barLogo: String? = "",
    val barName: String? = "",
    val barProvince: String? = "",
    val barServiceMobile: String? = "",
    val barStartDate: String? = "",
    val barType: Int? = 0,
    val businessLicenseSn: String? = "",
    val businessLicenseUrl: String? = "",
    val createDate: String? = "",
    val delFlag: Int? = 0,
    val id: Int? = 0,
    val mobile: String? = "",
    val remark: String? = "",
    val status: Int? = 0,
    val updateDate: String? = "",
    val userId: Int? = 0
)
