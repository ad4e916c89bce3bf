/*
 * Broadcast receiver that only prints a marker line to standard output whenever it receives a
 * broadcast.
 */
package com.prilaria.pay.wechat

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

class AppRegister : BroadcastReceiver() {
    override fun onReceive(context: Context?, intent: Intent?) {
        println("*****AppRegister")
    }
}
