/*
 * Activity that receives WeChat SDK callbacks and passes the incoming intent to the shared API
 * object. That object dispatches to onReq or onResp, and pay results are forwarded to EWXPay
 * before the activity closes.
 */
package com.prilaria.pay.wechat

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import com.tencent.mm.opensdk.constants.ConstantsAPI
import com.tencent.mm.opensdk.modelbase.BaseReq
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler

class WXPayEntryActivity : Activity(), IWXAPIEventHandler {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        EWXPay.INS.getWXApi().handleIntent(intent, this)
    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        // Replaces the stored intent so getIntent() returns the newest one when the activity is
        // relaunched.
        setIntent(intent)
        EWXPay.INS.getWXApi().handleIntent(intent, this)
    }

    override fun onReq(req: BaseReq?) {
    }

    override fun onResp(resp: BaseResp) {
        if (resp.type == ConstantsAPI.COMMAND_PAY_BY_WX)
            EWXPay.INS.onResp(resp)
        // Finishes after every response, including non-pay responses that are not forwarded.
        finish()
    }

}
