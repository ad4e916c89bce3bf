/*
 * Runs a membership purchase screen that loads its rules text and price from the server, shows
 * them, and turns a tap on the buy button into a server order paid through one of two payment SDK
 * wrappers. On first lazy display, getData chains two getUseRule requests: the rules HTML is
 * parked in mUseRules, and both are rendered once the price arrives. The buy handler reads the
 * price back from tv_price. A price of "0" orders directly; any other price opens PaymentView,
 * which checks that the chosen client app is installed before calling doPay. doPay asks
 * DataManager for a PayVIP order, then passes its data to the Alipay or WeChat pay call, or closes
 * the screen when the order carries no data.
 */
package com.dramerix.ui.my

import android.content.Context
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView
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

class MembershipCardFragment : CommonFragment() {

    /**
     * Holds the rules HTML between the first request and the success handler of the chained second
     * request, which renders it; it stays empty until then.
     */
    private var mUseRules = ""

    companion object {
        fun newInstance(): MembershipCardFragment {
            return MembershipCardFragment()
        }
    }

    override fun getRootViewLayoutId(): Int {
        return R.layout.fragment_membership_card
    }

    override fun initializedView(savedInstanceState: Bundle?) {
        requireView().findViewById<ImageView>(R.id.iv_backward).setOnClickListener { pop() }
        requireView().findViewById<TextView>(R.id.tv_buy).setOnClickListener(this)
    }

    override fun onClick(view: View?) {
        if (view!!.id == R.id.tv_buy) {
            val price = requireView().findViewById<TextView>(R.id.tv_price).text.toString().trim()
            // Only the exact trimmed text "0" skips the dialog, so "0" orders through ALIPAY while
            // "0.00" still opens the payment chooser with that value.
            if ("0" == price) {
                doPay("ALIPAY")
            } else {
                showPaymentDialog(price)
            }
        }
    }

    override fun isStatusBarDarkFont(): Boolean {
        return true
    }

    override fun onLazyInitView(savedInstanceState: Bundle?) {
        super.onLazyInitView(savedInstanceState)
        // Loading runs on the first lazy display rather than in initializedData, which is empty.
        getData()
    }

    private fun getData() {
        showLoadingDialog()
        // The two keys are fetched strictly in order. A failed rules response becomes an
        // AppException error, so the price is never requested and the observer receives an error
        // instead of onSuccess.
        addDisposable(DataManager.ins.getUseRule("VIP_USE_RULE").concatMap {
            if (it.isSuccessful) {
                // The !! throws if a successful response carries null data.
                mUseRules = it.data!!
                return@concatMap DataManager.ins.getUseRule("VIP_ONE_MONTH_PRICE")
            } else {
                return@concatMap Observable.error<ApiResponse<String>>(AppException(it.code, it.message))
            }
        }.observeOn(AndroidSchedulers.mainThread())
            .subscribeWith(object : CustomResourceObserver<ApiResponse<String>>(this) {
                override fun onSuccess(t: ApiResponse<String>) {
                    if (t.isSuccessful) {
                        requireView().findViewById<TextView>(R.id.tv_remark).text = HtmlCompat.fromHtml(mUseRules, HtmlCompat.FROM_HTML_MODE_COMPACT)
                        // tv_price_show gets the value with a 元 suffix for display, while tv_price
                        // keeps the raw value that onClick compares. A value of "30" shows as
                        // "30元", and tv_price holds "30".
                        requireView().findViewById<TextView>(R.id.tv_price_show).text = "${t.data!!}元"
                        requireView().findViewById<TextView>(R.id.tv_price).text = t.data!!
                    } else {
                        showToast(this@MembershipCardFragment, t.message)
                    }
                }

                override fun onFailure(errorCode: Int, msg: String) {
                }

            }))
    }

    override fun parseArguments(extras: Bundle?) {
    }

    override fun initializedData() {

    }

    private fun showPaymentDialog(price: String) {
        // The chosen platform string is checked against an installed client before any order is
        // requested, so a missing app only shows a toast. Strings other than WECHAT and ALIPAY do
        // nothing.
        PaymentView.create(hostActivity)
            .setData(price)
            .setPayWayListener {
                when (it) {
                    "WECHAT" -> {
                        if (!isWeChatAppInstalled(_mActivity)) {
                            showToast(this, getString(R.string.please_install_wechat_client_before_paying))
                            return@setPayWayListener
                        }
                        doPay(it)
                    }
                    "ALIPAY" -> {
                        if (!IntentUtil.checkAliPayInstalled(_mActivity)) {
                            showToast(this, getString(R.string.please_install_alipay_client_before_paying))
                            return@setPayWayListener
                        }
                        doPay(it)
                    }
                }
            }.showDialog()
    }

    /**
     * The same platform string is sent to the server and used to pick which SDK receives the
     * returned order.
     */
    private fun doPay(payPlatformType: String) {
        showLoadingDialog()
        addDisposable(DataManager.ins.payVIP(payPlatformType)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeWith(object : CustomResourceObserver<ApiResponse<PayVIP>>(this) {
                override fun onSuccess(t: ApiResponse<PayVIP>) {
                    if (t.isSuccessful) {
                        if (t.data != null) {
                            // A type other than WECHAT or ALIPAY with non-null data falls through
                            // and nothing happens.
                            when (payPlatformType) {
                                "WECHAT" -> {
                                    wechatPay(t.data!!)
                                }
                                "ALIPAY" -> {
                                    // The !! on alipay throws if an ALIPAY order response lacks
                                    // that field.
                                    PrilariaPay.pay(EAliPay(), EAliPayInfo().setPayInfo(t.data!!.alipay!!).bindActivity(hostActivity), object : IEPayListener {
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
                            }
                        } else {
                            // A successful response with null data is treated as an order needing
                            // no client payment, so the screen closes with a success toast.
                            showSuccess()
                        }
                    } else {
                        showToast(this@MembershipCardFragment, t.message)
                    }
                }

                override fun onFailure(errorCode: Int, msg: String) {
                }
            }))
    }

    private fun showSuccess() {
        // The toast is shown after pop, using this fragment as its context.
        pop()
        showToast(this, "购买成功")
    }

    /**
     * Copies each PayVIP field into the WeChat request builder and submits it through the
     * EWXPay.INS instance. The listener only prints the outcome.
     */
    private fun wechatPay(payInfo: PayVIP) {
        val ewxPayInfo = EWXPayInfo()
            .setAppid(payInfo.appid)
            .setPartnerid(payInfo.partnerid)
            .setPrepayId(payInfo.prepayid)
            .setPackageValue(payInfo.`package`)
            .setNonceStr(payInfo.noncestr)
            .setTimestamp(payInfo.timestamp)
            .setSign(payInfo.sign)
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
        // Returns true as soon as the SDK check succeeds. Otherwise it returns the result of the
        // package scan, which is false when the list is null or empty.
        if (EWXPay.INS.getWXApi().isWXAppInstalled) {
            return true
        }
        // Fall back to scanning the installed packages for the WeChat client
        val packageInfo = context.packageManager.getInstalledPackages(0)
        if (packageInfo?.isNotEmpty() == true) {
            for (i in packageInfo.indices) {
                // The package name comparison ignores case.
                if (packageInfo[i].packageName.equals("com.tencent.mm", ignoreCase = true)) {
                    return true
                }
            }
        }
        return false
    }
}
