package com.dramerix.data.model

// 用户信息
data class UserDetails(
    val createDate: String? = "",
    val delFlag: Int? = 0,
    val headerImg: String? = "",
    val id: Int? = 0,
    val merchantStatus: Int? = 0,
    val inviteCode: String? = "",
    val mobile: String? = "",
    val nickName: String? = "",
    val remark: String? = "",
    val token: String? = ""
)
