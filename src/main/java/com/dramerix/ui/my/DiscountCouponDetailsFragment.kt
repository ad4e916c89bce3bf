/*
 * Shows the details of one coupon and lets the user claim it. The coupon id is written under the
 * "id" argument by newInstance and read back in parseArguments. onLazyInitView starts the
 * pull-to-refresh, and its listener runs getData. getData fetches the use-rule text into mUseRules
 * and only then requests the coupon details, so the rules are already stored when onSuccess
 * renders them. The claim button calls getCoupon, and the address label opens a map navigation
 * intent built from the displayed address.
 */
package com.dramerix.ui.my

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

class DiscountCouponDetailsFragment : CommonFragment() {

    /**
     * Set only from the "id" argument. getData and getCoupon unwrap it with !!, so it must be
     * non-null before either runs.
     */
    private var couponId: Int? = 0

    /**
     * Filled by the first request in getData before the details request is made, then read in
     * onSuccess as HTML.
     */
    private var mUseRules = ""

    override fun parseArguments(extras: Bundle?) {
        extras?.let {
            // Bundle.getInt returns 0 when the key is absent, so a missing argument yields id 0
            // rather than null.
            couponId = it.getInt("id")
        }
    }


    /**
     * Only wires listeners; loading starts later in onLazyInitView. This fragment is the click
     * listener for the address and claim views, which onClick dispatches by id.
     */
    override fun initializedView(savedInstanceState: Bundle?) {
        requireView().findViewById<ImageView>(R.id.iv_backward).setOnClickListener {
            pop()
        }

        requireView().findViewById<TextView>(R.id.tv_title).text = "优惠券详情"


        requireView().findViewById<SmartRefreshLayout>(R.id.mSmartRefreshLayout).setOnRefreshListener {
            getData()
        }

        requireView().findViewById<TextView>(R.id.tv_address).setOnClickListener(this)
        requireView().findViewById<RTextView>(R.id.tv_get_it).setOnClickListener(this)
    }

    override fun onClick(view: View?) {
        when (view!!.id) {
            R.id.tv_address -> {
                try {
                    // Encodes the address text that onSuccess filled in, so spaces and non-ASCII
                    // characters survive in the query. If no activity handles the baidumap URI,
                    // startActivity throws ActivityNotFoundException, and the catch below shows a
                    // toast instead.
                    val uri =
                        Uri.parse("baidumap://map/navi?query=" + Uri.encode(requireView().findViewById<TextView>(R.id.tv_address).text.toString()))
                    val intent = Intent()
                    intent.data = uri
                    startActivity(intent)
                } catch (e: Exception) {
                    showToast(this, "请安装百度地图后使用导航服务")
                }
            }
            R.id.tv_get_it -> {
                getCoupon()
            }
        }
    }


    override fun onLazyInitView(savedInstanceState: Bundle?) {
        super.onLazyInitView(savedInstanceState)
        // autoRefresh fires the refresh listener set in initializedView, so this call issues the
        // first getData.
        requireView().findViewById<SmartRefreshLayout>(R.id.mSmartRefreshLayout).autoRefresh()

    }

    private fun getData() {
        // concatMap keeps the two calls in sequence: details are requested only after a successful
        // rule response. An unsuccessful rule response becomes an AppException with its code and
        // message, so the details call is skipped and the observer receives an error.
        addDisposable(DataManager.ins.getUseRule("COUPON_FREE_USE_RULE").concatMap {
            if (it.isSuccessful) {
                mUseRules = it.data!!
                return@concatMap DataManager.ins.couponDetails(couponId!!, 1)
            }
            Observable.error(AppException(it.code, it.message))
        }
            .observeOn(AndroidSchedulers.mainThread())
            .doFinally {
                requireView().findViewById<SmartRefreshLayout>(R.id.mSmartRefreshLayout)
                    ?.finishRefresh()
            }
            .subscribeWith(object : CustomResourceObserver<ApiResponse<CouponDetails>>(this) {
                override fun onSuccess(t: ApiResponse<CouponDetails>) {
                    if (t.isSuccessful) {
                        val data = t.data
                        // A successful response with null data leaves every view as it was.
                        if (data != null) {
                            ImageLoaderUtils.loadImage(
                                this@DiscountCouponDetailsFragment,
                                data.barLogo,
                                requireView().findViewById<RImageView>(R.id.iv_avatar)
                            )
                            requireView().findViewById<TextView>(R.id.tv_name).text = data.barName
                            requireView().findViewById<TextView>(R.id.tv_business_hours).text =
                                String.format(
                                    "营业时间：%s-%s",
                                    data.barStartDate,
                                    data.barEndDate
                                )
                            requireView().findViewById<TextView>(R.id.tv_tel).text = String.format(
                                "电话：%s",
                                data.barServiceMobile
                            )
                            // The parts are joined with no separators. The address click later
                            // sends this exact text to the map.
                            requireView().findViewById<TextView>(R.id.tv_address).text =
                                data.barProvince + data.barCity + data.barArea + data.barAddress

                            requireView().findViewById<RTextView>(R.id.tv_coupon_type).text =
                                data.categoryTypeDesc
                            requireView().findViewById<TextView>(R.id.tv_remark).text =
                                data.remark
                            // Renders the rule text stored by the first request. Compact mode
                            // separates block elements with single line breaks.
                            requireView().findViewById<TextView>(R.id.tv_use_rules).text =
                                HtmlCompat.fromHtml(
                                    mUseRules,
                                    HtmlCompat.FROM_HTML_MODE_COMPACT
                                )

                            requireView().findViewById<TextView>(R.id.tv_use_time).text =
                                String.format("使用时间：%s-%s", data.startUseDate, data.endUseDate)

                            requireView().findViewById<TextView>(R.id.tv_validity_period).text =
                                String.format(
                                    "有效期：%s~%s",
                                    data.startDate,
                                    data.endDate
                                )



                            // useType holds comma-separated codes. For "1,3", index 0 is not last
                            // and adds "卡座 ", and index 1 is last and adds "吧台", giving "适用类别：卡座
                            // 吧台". Codes outside 1–4 add nothing, so "1,9" ends with "卡座 " and
                            // keeps its trailing space. A non-numeric token makes toInt throw
                            // NumberFormatException.
                            val useTypes = data.useType!!.split(",")
                            var useType = "适用类别："
                            // The last category gets no trailing space
                            useTypes.forEachIndexed { index, value ->
                                useType += if (index == useTypes.lastIndex) {
                                    when (value.toInt()) {
                                        1 -> "卡座"
                                        2 -> "散台"
                                        3 -> "吧台"
                                        4 -> "包间"
                                        else -> ""
                                    }
                                } else {
                                    when (value.toInt()) {
                                        1 -> "卡座 "
                                        2 -> "散台 "
                                        3 -> "吧台 "
                                        4 -> "包间 "
                                        else -> ""
                                    }
                                }
                            }

                            requireView().findViewById<TextView>(R.id.tv_use_type).text = useType


                            // Type 1 enables the claim button and type 2 disables it as already
                            // claimed. Any other value leaves the button's text and enabled state
                            // from the layout or the previous load.
                            when (data.receivedType) {
                                1 -> {
                                    requireView().findViewById<RTextView>(R.id.tv_get_it).text =
                                        "立即领取"
                                    requireView().findViewById<RTextView>(R.id.tv_get_it).isEnabled =
                                        true
                                }
                                2 -> {
                                    requireView().findViewById<RTextView>(R.id.tv_get_it).text =
                                        "已领取"
                                    requireView().findViewById<RTextView>(R.id.tv_get_it).isEnabled =
                                        false
                                }
                            }
                        }
                    } else {
                        // A non-successful response shows the server's message and leaves the
                        // views unchanged.
                        showToast(this@DiscountCouponDetailsFragment, t.message)
                    }
                }

                override fun onFailure(errorCode: Int, msg: String) {

                }
            })
        )
    }

    private fun getCoupon() {
        // The dialog is shown before subscribing, so it covers the whole request.
        showLoadingDialog()

        addDisposable(DataManager.ins.getCoupon(couponId!!).observeOn(AndroidSchedulers.mainThread())
            .subscribeWith(object : CustomResourceObserver<ApiResponse<String?>>(this) {
                override fun onSuccess(t: ApiResponse<String?>) {
                    // On success the page closes. The server message is shown as a toast whether
                    // or not the claim succeeded.
                    if (t.isSuccessful) {
                        pop()
                    }
                    showToast(this@DiscountCouponDetailsFragment, t.message)
                }

                override fun onFailure(errorCode: Int, msg: String) {

                }
            }))

    }

    companion object {
        /**
         * Stores the id under "id", the same key parseArguments reads, so the fragment can be
         * recreated with its argument.
         */
        fun newInstance(id: Int): DiscountCouponDetailsFragment {
            val fragment = DiscountCouponDetailsFragment()
            val bundle = Bundle()
            bundle.putInt("id", id)
            fragment.arguments = bundle
            return fragment
        }
    }

    override fun isStatusBarDarkFont(): Boolean = true

    override fun initializedData() {

    }

    override fun getRootViewLayoutId(): Int = R.layout.fragment_discount_coupon_details


}
