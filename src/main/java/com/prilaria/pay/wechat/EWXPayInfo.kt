/*
 * Holds the seven order fields of a WeChat payment. Each setter returns this, so the setters can
 * be chained. The class turns the fields into the SDK's PayReq. EWXPay.pay calls check() first and
 * sends buildPayReq() only when no field is missing.
 */
package com.prilaria.pay.wechat

import android.text.TextUtils
import com.prilaria.pay.internal.IEPayInfo
import com.tencent.mm.opensdk.modelpay.PayReq

class EWXPayInfo : IEPayInfo {

    private var mAppid: String? = null
    private var mSign: String? = null
    private var mNonceStr: String? = null
    private var mPackageValue: String? = null
    private var mTimestamp: String? = null
    private var mPartnerid: String? = null
    private var mPrepayId: String? = null


    fun setSign(sign: String?): EWXPayInfo {
        mSign = sign
        return this
    }

    fun setTimestamp(timestamp: String?): EWXPayInfo {
        mTimestamp = timestamp
        return this
    }

    fun setPartnerid(partnerid: String?): EWXPayInfo {
        mPartnerid = partnerid
        return this
    }

    fun setPackageValue(packageValue: String?): EWXPayInfo {
        mPackageValue = packageValue
        return this
    }

    fun setAppid(appid: String?): EWXPayInfo {
        mAppid = appid
        return this
    }


    fun setNonceStr(nonceStr: String?): EWXPayInfo {
        mNonceStr = nonceStr
        return this
    }

    fun setPrepayId(prepayId: String?): EWXPayInfo {
        mPrepayId = prepayId
        return this
    }


    /**
     * Returns true when any field is null or empty; for example, a missing prepay id alone makes
     * it true. EWXPay.pay treats true as incomplete parameters and fails with code -1.
     */
    fun check(): Boolean {
        return TextUtils.isEmpty(mAppid)
                || TextUtils.isEmpty(mSign)
                || TextUtils.isEmpty(mNonceStr)
                || TextUtils.isEmpty(mPackageValue)
                || TextUtils.isEmpty(mTimestamp)
                || TextUtils.isEmpty(mPartnerid)
                || TextUtils.isEmpty(mPrepayId)
    }


    /**
     * Copies each field unchanged into a new PayReq, nulls included, and does no validation of its
     * own.
     */
    fun buildPayReq(): PayReq {
        var req = PayReq()
        req.appId = mAppid
        req.sign = mSign
        req.nonceStr = mNonceStr
        req.packageValue = mPackageValue
        req.timeStamp = mTimestamp
        req.partnerId = mPartnerid
        req.prepayId = mPrepayId
        return req
    }
}
