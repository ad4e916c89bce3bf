package com.dramerix.data.model

/**
 * Only token can change after construction, and it still counts in equals and hashCode.
 */
data class Login(
    val createDate: String? = "",//账号创建时间
    val delFlag: Int? = 0,
    val headerImg: String? = "",//账号头像
    val id: Int? = 0,//账号ID
    val merchantStatus: Int? = 0,
    val inviteCode: String? = "",// 用户邀请码
    val mobile: String? = "",//账号手机号
    val nickName: String? = "",//账号昵称
    var token: String? = ""//token
)
