/*
 * Receives the outcome of one payment: success, failure with a code and message, or cancel.
 */
package com.prilaria.pay.internal

interface IEPayListener {
    /**
     * 订单支付成功回调
     */
    fun onSuccess()

    /**
     * 订单支付失败回调
     */
    fun onFailed(code: Int, msg: String)

    /**
     * 订单支付取消回调
     */
    fun onCancel()
}
