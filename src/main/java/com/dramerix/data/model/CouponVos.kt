/*
 * Coupon record with a status, a mobile number, and start and end dates held as strings; every
 * field defaults to empty or zero.
 */
package com.dramerix.data.model

data class CouponVos(val barName: String? = "", val categoryType: String? = "", val couponStatus: Int? = 0, val createDate: String? = "", val id: Int? = 0, val remark: String? = "", val mobile: String? = "", val startDate: String? = "", val endDate: String? = "")
