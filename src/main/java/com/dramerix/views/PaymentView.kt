/*
 * Shows a two-item payment dialog for an Activity and reports the chosen method as WECHAT or
 * ALIPAY. Callers use create, chain setData and setPayWayListener, then call showDialog. The title
 * reads price once, when showDialog runs, while the listener field is read only at the moment of
 * the tap.
 */
package com.dramerix.views

import android.app.Activity
import android.app.AlertDialog

/**
 * 选择支付方式的对话框：微信支付回调 "WECHAT"，支付宝支付回调 "ALIPAY"。
 */
class PaymentView private constructor(private val activity: Activity) {

    companion object {
        const val WECHAT = "WECHAT"
        const val ALIPAY = "ALIPAY"

        @JvmStatic
        fun create(activity: Activity): PaymentView {
            return PaymentView(activity)
        }
    }

    private var price: String? = null
    private var payWayListener: ((String) -> Unit)? = null

    fun setData(price: String?): PaymentView {
        this.price = price
        return this
    }

    fun setPayWayListener(listener: (payWay: String) -> Unit): PaymentView {
        payWayListener = listener
        return this
    }

    fun showDialog() {
        // Nothing is shown for an Activity that is finishing or destroyed.
        if (activity.isFinishing || activity.isDestroyed) {
            return
        }
        AlertDialog.Builder(activity)
            .setTitle("支付金额：${price ?: ""}元")
            .setItems(arrayOf("微信支付", "支付宝支付")) { _, which ->
                payWayListener?.invoke(if (which == 0) WECHAT else ALIPAY)
            }
            .setNegativeButton("取消", null)
            .show()
    }
}
