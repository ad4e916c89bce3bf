/*
 * Stand-in for the Alipay SDK (com.alipay.sdk.app.PayTask) written for this project. Billing is not
 * rebuilt: payV2 always answers unpaid, resultStatus "6001" (user cancelled), with a memo saying no
 * Alipay client is available here.
 */
package com.alipay.sdk.app;

import android.app.Activity;

import java.util.HashMap;
import java.util.Map;

public class PayTask {
    public PayTask(Activity activity) {
    }

    public Map<String, String> payV2(String orderInfo, boolean showPayLoading) {
        Map<String, String> result = new HashMap<>();
        result.put("resultStatus", "6001");
        result.put("result", "");
        result.put("memo", "没有可用的支付宝客户端（no Alipay client is available here）");
        return result;
    }
}
