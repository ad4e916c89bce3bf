/*
 * Holds the server-signed order string and the Activity that EAliPay needs, set through chained
 * setters. Both are null until set, and EAliPay then fails with -1.
 */
package com.prilaria.pay.alipay

import android.app.Activity
import com.prilaria.pay.internal.IEPayInfo

class EAliPayInfo : IEPayInfo {

    private var mPayInfo: String? = null
    private var mActivity: Activity? = null

    /**
     * 服务端签名好的订单信息
     */
    fun setPayInfo(payInfo: String?): EAliPayInfo {
        mPayInfo = payInfo
        return this
    }

    fun bindActivity(activity: Activity): EAliPayInfo {
        mActivity = activity
        return this
    }

    fun getPayInfo(): String? {
        return mPayInfo
    }

    fun getActivity(): Activity? {
        return mActivity
    }
}
