/*
 * Plain holder for coupon infos, a rob date and a begin flag.
 */
package com.dramerix.data.model

data class WaitBegin(
        var couponInfos: ArrayList<CouponInfo> = ArrayList(),
        var robDate: String = "",
        var isBegin:Boolean = false
)
