/*
 * Single entry point for paying: it hands the info and listener to the strategy, whose info type
 * must match.
 */
package com.prilaria.pay

import com.prilaria.pay.internal.IEPayInfo
import com.prilaria.pay.internal.IEPayListener
import com.prilaria.pay.internal.IEPayStrategy

object PrilariaPay {
    /**
     * 用指定的支付方式发起支付
     */
    fun <T : IEPayInfo> pay(payWay: IEPayStrategy<T>, payInfo: T, payListener: IEPayListener) {
        payWay.pay(payInfo, payListener)
    }
}
