/*
 * Alipay strategy. It checks the order info, runs the blocking SDK call on a new thread and posts
 * the mapped outcome to the main looper. Missing parameters fail at once on the caller's thread.
 */
package com.prilaria.pay.alipay

import android.os.Handler
import android.os.Looper
import com.alipay.sdk.app.PayTask
import com.prilaria.pay.internal.IEPayListener
import com.prilaria.pay.internal.IEPayStrategy

/**
 * 支付宝支付：在子线程调起 PayTask.payV2，结果回到主线程。
 * resultStatus 9000 为成功，6001 为用户取消，其余为失败。
 */
class EAliPay : IEPayStrategy<EAliPayInfo> {

    override fun pay(payInfo: EAliPayInfo, payListener: IEPayListener) {
        val activity = payInfo.getActivity()
        val orderInfo = payInfo.getPayInfo()
        if (activity == null || orderInfo.isNullOrEmpty()) {
            payListener.onFailed(-1, "请检查支付参数是否完整")
            return
        }
        val mainHandler = Handler(Looper.getMainLooper())
        Thread {
            val result = try {
                PayTask(activity).payV2(orderInfo, true)
            } catch (e: Exception) {
                // An exception becomes a result map with status -1 and the exception text as memo,
                // so it reaches onFailed like any other failure.
                mapOf("resultStatus" to "-1", "memo" to (e.message ?: e.toString()))
            }
            val status = result["resultStatus"]
            mainHandler.post {
                when (status) {
                    "9000" -> payListener.onSuccess()
                    "6001" -> payListener.onCancel()
                    else -> payListener.onFailed(status?.toIntOrNull() ?: -1, result["memo"] ?: "")
                }
            }
        }.start()
    }
}
