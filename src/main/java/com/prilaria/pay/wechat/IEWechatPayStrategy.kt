/*
 * Extends the generic strategy with WeChat setup, access to the SDK API object, an install and
 * version check, and the entry point for payment results.
 */
package com.prilaria.pay.wechat

import android.content.Context
import com.prilaria.pay.internal.IEPayStrategy
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.openapi.IWXAPI

interface IEWechatPayStrategy : IEPayStrategy<EWXPayInfo> {
    /**
     * 初始化并注册APPID
     */
    fun initialize(context: Context, wxAppId: String)

    fun registerApp(wxAppId: String)
    /**
     * 获取IWXAPI对象
     */
    fun getWXApi(): IWXAPI

    /**
     * 检测是否安装微信
     */
    fun check(): Boolean

    /**
     * 微信支付回调出处理
     */
    fun onResp(baseResp: BaseResp)
}
