/*
 * Groups a team's coupon, reward, timing, status and three user lists; nested objects default to
 * new instances, and lists default to empty.
 */
package com.dramerix.data.model

data class TeamInfo(
        val couponVo: CouponVo? = CouponVo(),
        val endSecond: Long? = 0,
        val nowDate: String? = "",
        val endDate: String? = "",
        val merchantReward: MerchantReward? = MerchantReward(),
        var oneUsers: List<OneUser>? = emptyList(),
        val status: Int? = 0,
        var threeUsers: List<OneUser>? = emptyList(),
        var twoUsers: List<OneUser>? = emptyList()
)
