/*
 * Coupon record with amount and stock, where only stock and received type are mutable.
 */
package com.dramerix.data.model

data class MerchantCoupon(
    val id: Int? = 0,//优惠券ID
    val remark: String?="",//优惠券说明
    val categoryType:String? = "",
    val amount:Int?=0,
    var stockAmount:Int?=0,
    var receivedType:Int?=0
)
