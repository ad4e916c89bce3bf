package com.dramerix.data.model

/**
 * Every field has a default, so MerchantInfo() is valid; opening and closing times remain unparsed
 * strings.
 */
data class MerchantInfo (
    val barAddress: String?="",//商家所在街道
    val barArea: String? ="",//商家所在区域
    val barCity: String? ="",//商家所在城市
    val barEndDate: String?=""  ,//商家结束营业时间点
    val barLogo: String?="",//商家logo照片地址
    val barName: String?="",//商家名称
    val barProvince: String?="",//商家所在省
    val barServiceMobile: String?="",//商家服务电话
    val barStartDate: String?="",//商家开始营业时间点
    val barType: Int?=0,
    val createDate: String?="",//商家创建时间
    val images: String?="",//商家封面照片地址
    val id: Int?=0,
)
