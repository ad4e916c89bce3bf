/*
 * Singleton WeChat payment strategy. initialize stores the context and app id, then creates and
 * registers the SDK API object. pay checks the installed app and the order fields, then sends a
 * PayReq. The SDK's result comes back through WXPayEntryActivity into onResp, which reports it to
 * the listener saved by the most recent pay call.
 */
package com.prilaria.pay.wechat

import android.content.Context
import com.prilaria.pay.internal.IEPayListener
import com.tencent.mm.opensdk.constants.Build
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mm.opensdk.openapi.WXAPIFactory

class EWXPay private constructor() : IEWechatPayStrategy {
    companion object {
        val INS by lazy(LazyThreadSafetyMode.SYNCHRONIZED) { EWXPay() }
    }

    private var mPayListener: IEPayListener? = null
    private var mContext: Context? = null
    /**
     * Built once, on first access. It throws IllegalStateException unless a context and a
     * non-empty app id are stored first, so initialize must run before pay, check or getWXApi.
     * Later initialize calls do not rebuild it.
     */
    private val mWXApi: IWXAPI by lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
        if (mContext == null || mWxAppId.isEmpty()) {
            throw IllegalStateException("请先配置微信支付ID")
        }
        WXAPIFactory.createWXAPI(mContext?.applicationContext, mWxAppId, true)
    }
    private var mWxAppId: String = ""

    override fun initialize(context: Context, wxAppId: String) {
        mWxAppId = wxAppId
        mContext = context
        mWXApi.registerApp(wxAppId)
    }


    override fun registerApp(wxAppId: String) {
        mWXApi.registerApp(wxAppId)
    }

    override fun getWXApi(): IWXAPI {
        return mWXApi
    }

    override fun pay(payInfo: EWXPayInfo, payListener: IEPayListener) {
        // Saved before validation so the early failures below are also reported to this listener.
        mPayListener = payListener
        if (!check()) {
            mPayListener?.onFailed(-1, "请检查是否安装微信")
            return
        }
        if (payInfo.check()) {
            mPayListener?.onFailed(-1, "请检查支付参数是否完整")
            return
        }
        mWXApi.sendReq(payInfo.buildPayReq())
    }

    override fun onResp(baseResp: BaseResp) {
        when (baseResp.errCode) {
            BaseResp.ErrCode.ERR_OK -> {
                mPayListener?.onSuccess()
            }
            BaseResp.ErrCode.ERR_USER_CANCEL -> {
                mPayListener?.onCancel()
            }
            else -> {
                mPayListener?.onFailed(baseResp.errCode, baseResp.errStr ?: "")
            }
        }
    }

    override fun check(): Boolean {
        // 最低支持的微信API版本
        return mWXApi.isWXAppInstalled && mWXApi.wxAppSupportAPI >= Build.PAY_SUPPORTED_SDK_INT
    }

}
