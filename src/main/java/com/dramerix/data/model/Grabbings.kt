/*
 * Holds a non-null mutable CouponInfo list, which starts empty, plus an optional robDate string.
 */
package com.dramerix.data.model

data class Grabbings(val couponInfos: ArrayList<CouponInfo> = arrayListOf(), val robDate: String? = "")
