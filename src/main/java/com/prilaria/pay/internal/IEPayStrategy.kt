/*
 * Generic contract for starting a payment with typed order data and reporting the outcome to a
 * listener.
 */
package com.prilaria.pay.internal

interface IEPayStrategy<T : IEPayInfo> {
    fun pay(payInfo: T, payListener: IEPayListener)
}
