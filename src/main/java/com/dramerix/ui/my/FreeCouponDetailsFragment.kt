/*
 * Shows one free coupon's details and lets the user claim it. The coupon id travels through the
 * argument bundle built by newInstance and read back in parseArguments. The lazy-init step starts
 * the pull-to-refresh, and its listener runs getData. getData first fetches the free-coupon use
 * rules and keeps them in mUseRules, then fetches the coupon details and fills the views, setting
 * the claim button's label and enabled state from begin and receivedType. Tapping the address
 * launches a map navigation intent, and tapping the claim button posts the claim and closes the
 * page when it succeeds.
 */
package com.dramerix.ui.my

import android.annotation.SuppressLint
import android.content.Intent
import android.net.Uri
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
import com.dramerix.R
import com.dramerix.data.DataManager
import com.dramerix.data.model.CouponDetails
import com.dramerix.utils.ImageLoaderUtils
import com.ruffian.library.widget.RImageView
import com.ruffian.library.widget.RTextView
import com.scwang.smartrefresh.layout.SmartRefreshLayout
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers

class FreeCouponDetailsFragment : CommonFragment() {

    /**
     * Coupon id sent with both requests. It starts at 0 and stays 0 when no arguments bundle is
     * supplied, so id!! below never sees null from this class.
     */
    private var id: Int? = 0
    /**
     * Use-rules HTML saved by the first request in getData, so that the second request's success
     * handler can render it. It stays empty until that request succeeds.
     */
    private var mUseRules: String = ""

    companion object {
        /**
         * Stores the id under the "id" key, which parseArguments reads back; the two keys must
         * stay identical.
         */
        fun newInstance(id: Int) = FreeCouponDetailsFragment().apply {
            arguments = Bundle().apply {
                putInt("id", id)
            }
        }
    }

    override fun parseArguments(extras: Bundle?) {
        if (null != extras) {
            // Bundle.getInt returns 0 when the key is absent, so a bundle without "id" yields
            // coupon id 0.
            id = extras.getInt("id")
        }
    }

    @SuppressLint("SetTextI18n")
    override fun initializedView(savedInstanceState: Bundle?) {
        requireView().findViewById<ImageView>(R.id.iv_backward).setOnClickListener {
            pop()
        }
        val tvTitle = requireView().findViewById<TextView>(R.id.tv_title)
        tvTitle.text = "免费券详情"
        // Every pull, and the autoRefresh in onLazyInitView, reloads both the rules and the
        // details through getData.
        requireView().findViewById<SmartRefreshLayout>(R.id.mSmartRefreshLayout).setOnRefreshListener { getData() }

        val tvAddress = requireView().findViewById<TextView>(R.id.tv_address)
        // Both clickable views route to onClick below through this fragment.
        tvAddress.setOnClickListener(this)
        requireView().findViewById<RTextView>(R.id.tv_get_it).setOnClickListener(this)
    }

    override fun onClick(v: View?) {
        when (v!!.id) {
            R.id.tv_get_it -> {
                getCoupon()
            }

            R.id.tv_address -> {
                try {
                    val intent = Intent()
                    val tvAddress = requireView().findViewById<TextView>(R.id.tv_address)
                    // The address text written by getData is URL-encoded into the navigation
                    // query. Before the data loads, the query uses whatever text the view
                    // currently holds.
                    intent.data = Uri.parse("baidumap://map/navi?query=" + Uri.encode(tvAddress.text.toString()))
                    startActivity(intent)
                } catch (e: Exception) {
                    // Reached when startActivity throws, for example with
                    // ActivityNotFoundException when no installed app handles the map scheme.
                    showToast("请安装百度地图后使用导航服务")
                }
            }
        }
    }

    override fun onLazyInitView(savedInstanceState: Bundle?) {
        super.onLazyInitView(savedInstanceState)
        // Shows the refresh spinner and fires the listener set in initializedView, and that
        // listener performs the first load.
        requireView().findViewById<SmartRefreshLayout>(R.id.mSmartRefreshLayout).autoRefresh()
    }

    private fun getData() {
        // The two requests run in sequence. The rules response must succeed before couponDetails
        // is requested with its second argument fixed at 2. An unsuccessful rules response becomes
        // an AppException error, so the details request never starts.
        addDisposable(DataManager.ins.getUseRule("COUPON_FREE_USE_RULE")
            .concatMap {
                if (it.isSuccessful) {
                    mUseRules = it.data!!
                    return@concatMap DataManager.ins.couponDetails(id!!, 2)
                } else {
                    return@concatMap Observable.error(
                        AppException(
                            it.code,
                            it.message
                        )
                    )
                }
            }
            .observeOn(AndroidSchedulers.mainThread())
            .doFinally {
                // doFinally runs after success, error or disposal, so the spinner stops in every
                // case.
                val layout = requireView().findViewById<SmartRefreshLayout>(R.id.mSmartRefreshLayout)
                layout?.finishRefresh()
            }
            .subscribeWith(object : CustomResourceObserver<ApiResponse<CouponDetails>>(this@FreeCouponDetailsFragment) {
                @SuppressLint("SetTextI18n")
                override fun onSuccess(model: ApiResponse<CouponDetails>) {
                    if (model.isSuccessful) {
                        model.data?.let { data ->
                            val ivAvatar = requireView().findViewById<RImageView>(R.id.iv_avatar)
                            ImageLoaderUtils.loadImage(this@FreeCouponDetailsFragment, data.barLogo, ivAvatar)
                            val tvName = requireView().findViewById<TextView>(R.id.tv_name)
                            tvName.text = data.barName
                            val tvBusinessHours = requireView().findViewById<TextView>(R.id.tv_business_hours)
                            tvBusinessHours.text = String.format("营业时间：%s-%s", data.barStartDate, data.barEndDate)
                            val tvTel = requireView().findViewById<TextView>(R.id.tv_tel)
                            tvTel.text = String.format("电话：%s", data.barServiceMobile)
                            val tvAddress = requireView().findViewById<TextView>(R.id.tv_address)
                            // The parts are joined with no separator, and this same text becomes
                            // the navigation query in onClick.
                            tvAddress.text = data.barProvince + data.barCity + data.barArea + data.barAddress
                            val tvCouponType = requireView().findViewById<RTextView>(R.id.tv_coupon_type)
                            tvCouponType.text = data.categoryTypeDesc
                            val tvRemark = requireView().findViewById<TextView>(R.id.tv_remark)
                            tvRemark.text = data.remark
                            val tvUseRules = requireView().findViewById<TextView>(R.id.tv_use_rules)
                            // Renders the rules saved earlier in this chain as compact HTML.
                            tvUseRules.text = HtmlCompat.fromHtml(mUseRules, HtmlCompat.FROM_HTML_MODE_COMPACT)
                            // Sets the baseline button state: enabled only when begin is true. The
                            // receivedType switch below may replace it.
                            if (data.begin!!) {
                                val tvGetIt = requireView().findViewById<RTextView>(R.id.tv_get_it)
                                tvGetIt.text = "立即领取"
                                tvGetIt.isEnabled = true
                            } else {
                                val tvGetIt = requireView().findViewById<RTextView>(R.id.tv_get_it)
                                tvGetIt.text = "暂未开始"
                                tvGetIt.isEnabled = false
                            }
                            val tvUseTime = requireView().findViewById<TextView>(R.id.tv_use_time)
                            tvUseTime.text = String.format("使用时间：%s-%s", data.startUseDate, data.endUseDate)
                            val tvValidityPeriod = requireView().findViewById<TextView>(R.id.tv_validity_period)
                            tvValidityPeriod.text = String.format("有效期：%s~%s", data.startDate, data.endDate)

                            // Overrides the state set from begin. 1 enables the button only once
                            // begin is true; any other value keeps the begin state.
                            when (data.receivedType) {
                                // Example: begin=false with receivedType=1 keeps the disabled
                                // baseline, while begin=true with receivedType=1 repeats the
                                // enabled state.
                                1 -> if (data.begin!!) {
                                    //立即领取
                                    val tvGetIt = requireView().findViewById<RTextView>(R.id.tv_get_it)
                                    tvGetIt.text = "立即领取"
                                    tvGetIt.isEnabled = true
                                }
                                // Values 2 and 3 disable the button whatever begin is; for
                                // example, begin=true with receivedType=3 ends disabled.
                                2 -> {
                                    //已领取
                                    val tvGetIt = requireView().findViewById<RTextView>(R.id.tv_get_it)
                                    tvGetIt.text = "已领取"
                                    tvGetIt.isEnabled = false
                                }
                                3 -> {
                                    //已经抢光啦！
                                    val tvGetIt = requireView().findViewById<RTextView>(R.id.tv_get_it)
                                    tvGetIt.text = "已经抢光啦！"
                                    tvGetIt.isEnabled = false
                                }
                                else -> {

                                }
                            }
                        }
                    } else {
                        showToast(model.message)
                    }
                }

                // Nothing is done here, so after a failure the views keep their previous contents.
                override fun onFailure(errorCode: Int, msg: String) {

                }
            })
        )
    }

    private fun getCoupon() {
        showLoadingDialog()
        // Claims the coupon by id. On success the page is popped, and the server message is shown
        // as a toast whether or not the claim succeeded.
        addDisposable(DataManager.ins.getCoupon(id!!)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeWith(object : CustomResourceObserver<ApiResponse<String>>(this@FreeCouponDetailsFragment) {
                override fun onSuccess(model: ApiResponse<String>) {
                    if (model.isSuccessful) {
                        pop()
                    }
                    showToast(model.message)
                }

                override fun onFailure(errorCode: Int, msg: String) {

                }
            })
        )
    }

    override fun getRootViewLayoutId(): Int = R.layout.fragment_free_coupon_details

    override fun initializedData() {

    }

    override fun isStatusBarDarkFont(): Boolean {
        return true
    }
}
