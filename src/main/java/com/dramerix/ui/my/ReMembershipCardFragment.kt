/*
 * Shows the VIP membership rules and one-month price, then lets the user buy a membership through
 * Alipay or WeChat. When the fragment is lazily initialised, getData makes two requests in a row:
 * first the rule text, kept in useRules, then the price, written to tv_price. A tap on tv_buy
 * reads that price back from tv_price. A price of "0" goes straight to an Alipay order; any other
 * price opens PaymentView so the user can pick a platform. doPay asks the server for an order and
 * passes its signed data to the chosen payment SDK through PrilariaPay.
 */
package com.dramerix.ui.my

import android.content.Context
import android.os.Bundle
import android.text.TextUtils
import android.view.View
import androidx.core.text.HtmlCompat
import com.dalrerio.basic.net.CustomResourceObserver
import com.dalrerio.basic.ui.CommonFragment
import com.dalrerio.core.ext.showToast
import com.dalrerio.core.models.ApiResponse
import com.dalrerio.core.net.AppException
import com.prilaria.pay.PrilariaPay
import com.prilaria.pay.alipay.EAliPay
import com.prilaria.pay.alipay.EAliPayInfo
import com.prilaria.pay.internal.IEPayListener
import com.prilaria.pay.wechat.EWXPay
import com.prilaria.pay.wechat.EWXPayInfo
import com.dramerix.R
import com.dramerix.data.DataManager
import com.dramerix.data.model.PayVIP
import com.dramerix.utils.IntentUtil
import com.dramerix.views.PaymentView
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import kotlinx.android.synthetic.main.fragment_membership_card2.*

class ReMembershipCardFragment : CommonFragment() {


    override fun parseArguments(extras: Bundle?) {

    }

    override fun getRootViewLayoutId(): Int {
        return R.layout.fragment_membership_card2
    }

    override fun isStatusBarDarkFont(): Boolean = true

    override fun initializedData() {

    }

    override fun initializedView(savedInstanceState: Bundle?) {
        iv_backward.setOnClickListener { pop() }
        // Passing the fragment itself as the listener sends tv_buy taps into onClick below, while
        // the back arrow is handled inline.
        tv_buy.setOnClickListener(this)
    }

    override fun onClick(view: View?) {
        // The view!! assertion throws if the callback is ever called with a null view.
        when (view!!.id) {
            R.id.tv_buy -> {
                //0元则走ALIPAY，否则弹出支付弹框
                val priceStr = tv_price.text.toString().trim()
                // This is an exact string match after trimming. "0" skips the dialog, but a price
                // such as "0.00" does not match and still opens the payment dialog.
                if (TextUtils.equals("0", priceStr)) {
                    doPay("ALIPAY")
                } else {
                    showPaymentDialog(priceStr)
                }
            }
            else -> {
            }
        }
    }

    // Loading starts only after super.onLazyInitView has run.
    override fun onLazyInitView(savedInstanceState: Bundle?) {
        super.onLazyInitView(savedInstanceState)
        getData()
    }

    // Holds the rule HTML from the first request. It is written inside concatMap before the price
    // request is sent and read only once the price arrives, so it stays empty until both requests
    // succeed.
    private var useRules: String = ""

    private fun getData() {
        showLoadingDialog()
        // concatMap makes the price request wait for a successful rules response. A failed rules
        // response becomes an AppException carrying the server's code and message, which goes to
        // onFailure. Only the price response reaches onSuccess.
        addDisposable(
            DataManager.ins.getUseRule("VIP_USE_RULE").concatMap { rulesResponse ->
                if (rulesResponse.isSuccessful) {
                    useRules = rulesResponse.data!!
                    DataManager.ins.getUseRule("VIP_ONE_MONTH_PRICE")
                } else {
                    Observable.error(AppException(rulesResponse.code, rulesResponse.message))
                }
            }.observeOn(AndroidSchedulers.mainThread()).subscribeWith(object :
                CustomResourceObserver<ApiResponse<String>>(this) {
                override fun onFailure(errorCode: Int, msg: String) {}

                override fun onSuccess(t: ApiResponse<String>) {
                    if (t.isSuccessful) {
                        tv_remark.setText(
                            HtmlCompat.fromHtml(
                               useRules, HtmlCompat.FROM_HTML_MODE_COMPACT
                            )
                        )
                        // The same value feeds two views. For data "30", tv_price_show shows "30元"
                        // and tv_price holds the raw "30", which onClick compares with "0".
                        tv_price_show.setText(String.format("%s元", t.data!!))
                        tv_price.setText(t.data!!)
                    } else {
                        showToast(this@ReMembershipCardFragment, t.message)
                    }
                }
            })
        )
    }

    private fun showPaymentDialog(amount: String) {
        // The listener handles only the "WECHAT" and "ALIPAY" strings and ignores any other type.
        // If the client app is missing, a toast is shown and no order is requested.
        PaymentView.create(hostActivity).setData(amount).setPayWayListener { payType ->
            when (payType) {
                "WECHAT" -> if (!isWeChatAppInstalled(_mActivity)) {
                    showToast(this, getString(R.string.please_install_wechat_client_before_paying))
                } else {
                    doPay(payType)
                }
                "ALIPAY" -> if (!IntentUtil.checkAliPayInstalled(_mActivity)) {
                    showToast(this, getString(R.string.please_install_alipay_client_before_paying))
                } else {
                    doPay(payType)
                }
            }
        }.showDialog()
    }

    // payPlatformType is sent to the server and later picks the SDK branch, so both must use the
    // same strings. A successful response with null data starts no payment.
    private fun doPay(payPlatformType: String) {
        showLoadingDialog()
        addDisposable(DataManager.ins.payVIP(payPlatformType)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeWith(object : CustomResourceObserver<ApiResponse<PayVIP>>(this) {
                override fun onFailure(errorCode: Int, msg: String) {}

                override fun onSuccess(result: ApiResponse<PayVIP>) {
                    if (result.isSuccessful) {
                        if (null != result.data) {
                            when (payPlatformType) {
                                "WECHAT" -> wechatPay(result.data!!)
                                "ALIPAY" -> {
                                    // The alipay field of PayVIP is the order string handed to the
                                    // Alipay SDK, bound to the host activity. The !! assertion
                                    // throws if that field is absent.
                                    val payInfo = EAliPayInfo().setPayInfo(result.data!!.alipay!!)
                                        .bindActivity(hostActivity)
                                    // Success, failure and cancel only print to standard output,
                                    // so no view in this fragment changes after the SDK returns.
                                    PrilariaPay.pay(EAliPay(), payInfo, object : IEPayListener {
                                        override fun onSuccess() {
                                            println("************onSuccess")
                                        }

                                        override fun onFailed(code: Int, msg: String) {
                                            println("************onFailed$msg")
                                        }

                                        override fun onCancel() {
                                            println("************onCancel")
                                        }
                                    })
                                }
                                else -> {
                                }
                            }
                        }
                    } else {
                        showToast(this@ReMembershipCardFragment, result.message)
                    }
                }
            })
        )
    }

    private fun wechatPay(payInfo: PayVIP) {
        // Each field of the server's PayVIP is copied one to one into the WeChat request. package
        // needs backticks because it is a Kotlin keyword.
        val ewxPayInfo = EWXPayInfo().setAppid(payInfo.appid).setPartnerid(payInfo.partnerid)
            .setPrepayId(payInfo.prepayid).setPackageValue(payInfo.`package`)
            .setNonceStr(payInfo.noncestr).setTimestamp(payInfo.timestamp).setSign(payInfo.sign)
        PrilariaPay.pay(EWXPay.INS, ewxPayInfo, object : IEPayListener {
            override fun onSuccess() {
                println("************onSuccess")
            }

            override fun onFailed(code: Int, msg: String) {
                println("************onFailed$msg")
            }

            override fun onCancel() {
                println("************onCancel")
            }
        })
    }

    private fun isWeChatAppInstalled(context: Context): Boolean {
        // The WeChat SDK's own check comes first. If it reports the app as missing, the
        // installed-package list is scanned for "com.tencent.mm", ignoring case.
        if (EWXPay.INS.getWXApi().isWXAppInstalled) {
            return true
        }
        val packageManager = context.packageManager// 获取packagemanager
        val packageInfos = packageManager.getInstalledPackages(0)// 获取所有已安装程序的包信息
        if (packageInfos != null) {
            for (i in packageInfos.indices) {
                val packageInfo = packageInfos[i]
                // 判断是否存在pname为com.tencent.mm的报名，存在返回true
                if (packageInfo.packageName.equals("com.tencent.mm", ignoreCase = true)) {
                    return true
                }
            }
        }
        return false
    }

    companion object {
        /**
         * Creates the fragment with no arguments, which matches parseArguments ignoring its
         * extras.
         */
        fun newInstance(): ReMembershipCardFragment {
            return ReMembershipCardFragment()
        }
    }
}
