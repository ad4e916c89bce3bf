/*
 * Holds three reward string values tied to a userId, all nullable and defaulting to empty or zero.
 */
package com.dramerix.data.model

data class MerchantReward(
    val createDate: String? = "",
    val delFlag: Int? = 0,
    val id: Int? = 0,
    val oneReward: String? = "",
    val threeReward: String? = "",
    val twoReward: String? = "",
    val updateDate: String? = "",
    val userId: Int? = 0,
)
