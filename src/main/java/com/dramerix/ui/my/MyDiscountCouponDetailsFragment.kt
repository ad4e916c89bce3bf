/*
 * Shows one of the user's discount coupons. Each pull-to-refresh loads the coupon use rules, then
 * the coupon details, and fills in the venue info, the applicable categories, the QR code and the
 * used state. Separately, a timer started in initializedData fetches the details again every two
 * seconds but applies only the used stamp and isUsed. Toolbar back and system back both hand
 * position and isUsed back to the caller as a fragment result. Tapping the phone row dials the
 * venue, and tapping the address opens navigation in an external map app.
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
import com.dramerix.data.model.MyCouponDetails
import com.dramerix.utils.ImageLoaderUtils
import com.dramerix.utils.IntentUtil
import com.dramerix.utils.QRCode
import com.ruffian.library.widget.RImageView
import com.ruffian.library.widget.RRelativeLayout
import com.ruffian.library.widget.RTextView
import com.scwang.smartrefresh.layout.SmartRefreshLayout
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.internal.disposables.ListCompositeDisposable
import java.util.concurrent.TimeUnit

class MyDiscountCouponDetailsFragment : CommonFragment() {
    /**
     * Holds only the status poll, so onDestroyView can cancel that poll on its own.
     */
    private val mRequest = ListCompositeDisposable()
    private var id = 0
    /**
     * List position echoed back in the result; it is -1 when the caller passes none to
     * newInstance.
     */
    private var position = -1
    /**
     * Last known used state. Only couponStatus 1 or 2 changes it, and it is returned to the caller
     * on back.
     */
    private var isUsed = false
    /**
     * Cached after a successful load; the call row does nothing until it is set.
     */
    private var mMyCouponDetails: MyCouponDetails? = null
    /**
     * Rules text saved by the first request so the details step can render it as HTML.
     */
    var mUseRules: String = ""

    companion object {
        fun newInstance(id: Int, position: Int = -1): MyDiscountCouponDetailsFragment {
            val fragment = MyDiscountCouponDetailsFragment()
            val bundle = Bundle()
            bundle.putInt("id", id)
            bundle.putInt("position", position)
            fragment.arguments = bundle
            return fragment
        }
    }

    /**
     * Bundle.getInt returns 0 for a missing key, so a bundle without "position" yields 0 rather
     * than -1.
     */
    override fun parseArguments(extras: Bundle?) {
        extras?.let {
            id = it.getInt("id")
            position = it.getInt("position")
        }
    }

    override fun getRootViewLayoutId(): Int {
        return R.layout.fragment_my_discount_coupon_details
    }

    override fun initializedView(savedInstanceState: Bundle?) {
        requireView().findViewById<ImageView>(R.id.iv_backward)
            .setOnClickListener {
                setResultAndPop()
            }
        requireView().findViewById<TextView>(R.id.tv_title).text = "我的优惠券详情"

        // This listener is the only caller of getData; onLazyInitView reaches it through
        // autoRefresh for the first load.
        requireView().findViewById<SmartRefreshLayout>(R.id.mSmartRefreshLayout)
            .setOnRefreshListener {
                getData()
            }

        requireView().findViewById<RRelativeLayout>(R.id.lyt_call).setOnClickListener(this)
        requireView().findViewById<TextView>(R.id.tv_address).setOnClickListener(this)
    }

    override fun initializedData() {
        // The poll starts independently of the first load, so ticks that land before the details
        // arrive only update the used state.
        startTimer()
    }

    override fun onClick(view: View?) {
        when (view!!.id) {
            R.id.lyt_call -> {
                mMyCouponDetails?.let {
                    IntentUtil.call(_mActivity, it.barServiceMobile)
                }
            }
            R.id.tv_address -> {
                try {
                    val intent = Intent()
                    val address = requireView().findViewById<TextView>(R.id.tv_address)
                    // The address label holds province, city, area and street joined with no
                    // separators; that text is percent-encoded as the query of the map app's
                    // navigation URI.
                    intent.data = Uri.parse("baidumap://map/navi?query=${Uri.encode(address.text.toString())}")
                    startActivity(intent)
                } catch (e: java.lang.Exception) {
                    showToast("请安装百度地图后使用导航服务")
                }
            }
        }
    }

    override fun onLazyInitView(savedInstanceState: Bundle?) {
        super.onLazyInitView(savedInstanceState)
        requireView().findViewById<SmartRefreshLayout>(R.id.mSmartRefreshLayout).run {
            autoRefresh()
        }
    }

    /**
     * Both the system back and the toolbar back return position and isUsed with result code
     * RESULT_OK.
     */
    override fun onBackPressedSupport(): Boolean {
        val bundle = Bundle()
        bundle.putInt("position", position)
        bundle.putBoolean("isUsed", isUsed)
        setFragmentResult(RESULT_OK, bundle)
        return super.onBackPressedSupport()
    }

    /**
     * Used by the toolbar back. With the default code it sends the same bundle as
     * onBackPressedSupport, then pops the fragment directly.
     */
    private fun setResultAndPop(code: Int = RESULT_OK) {
        val bundle = Bundle()
        bundle.putInt("position", position)
        bundle.putBoolean("isUsed", isUsed)
        setFragmentResult(code, bundle)
        pop()
    }

    override fun isStatusBarDarkFont(): Boolean {
        return true
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Stops the status poll with the view; later ticks would call requireView() without one.
        mRequest.dispose()
    }

    // Polls the coupon status so the "used" state updates once the code is scanned
    private fun startTimer() {
        mRequest.add(
            Observable.interval(1, 2, TimeUnit.SECONDS).subscribe({
                refreshStatus()
            }, {
                it.printStackTrace()
            })
        )
    }

    private fun getData() {
        // The rules request runs first. concatMap issues the details request only if the rules
        // succeed; otherwise it emits an AppException error and the details are never fetched.
        addDisposable(DataManager.ins.getUseRule("COUPON_FREE_USE_RULE").concatMap {
            if (it.isSuccessful) {
                mUseRules = it.data!!
                DataManager.ins.myCouponDetails(id, 1)
            }
            else { Observable.error(AppException(it.code, it.message)) }
        }.observeOn(AndroidSchedulers.mainThread())
            .doFinally {
                // doFinally runs on completion or error, so the pull-to-refresh spinner stops
                // either way.
                requireView().findViewById<SmartRefreshLayout>(R.id.mSmartRefreshLayout)?.run {
                    finishRefresh()
                }
            }.subscribeWith(object: CustomResourceObserver<ApiResponse<MyCouponDetails>>(this){
                override fun onSuccess(t: ApiResponse<MyCouponDetails>) {
                    // A response not marked successful shows its message and leaves every field as
                    // it was; a successful one with null data changes nothing.
                    if (t.isSuccessful) {
                        t.data?.let {
                            mMyCouponDetails = it
                            ImageLoaderUtils.loadImage(
                                this@MyDiscountCouponDetailsFragment, it.barLogo, requireView().findViewById<RImageView>(R.id.iv_avatar)
                            )
                            requireView().findViewById<TextView>(R.id.tv_name)
                                .text = it.barName
                            requireView().findViewById<TextView>(R.id.tv_business_hours)
                                .text = String.format("营业时间：%s-%s", it.barStartDate, it.barEndDate)
                            requireView().findViewById<TextView>(R.id.tv_tel)
                                .text = String.format("电话：%s", it.barServiceMobile)
                            requireView().findViewById<TextView>(R.id.tv_address)
                                .text = it.barProvince + it.barCity + it.barArea + it.barAddress
                            requireView().findViewById<RTextView>(R.id.tv_coupon_type)
                                .text = it.categoryType
                            requireView().findViewById<TextView>(R.id.tv_remark)
                                .text = it.remark

                            // Categories arrive as comma-separated codes, and each code maps to a
                            // label with a trailing space on all but the last. For example, "1,3"
                            // gives 适用类别：卡座 吧台, and a code outside 1 to 4 adds nothing.
                            val useTypes = it.useType!!.split(",")
                            var useType = "适用类别："
                            useTypes.forEachIndexed { index, s ->
                                useType += (if (index == useTypes.lastIndex) {
                                    when(s.toInt()) {
                                        1 -> {
                                            "卡座"
                                        }
                                        2 -> {
                                            "散台"
                                        }
                                        3 -> {
                                            "吧台"
                                        }
                                        4 -> {
                                            "包间"
                                        }
                                        else -> ""
                                    }
                                } else {
                                    when(s.toInt()) {
                                        1 -> {
                                            "卡座 "
                                        }
                                        2 -> {
                                            "散台 "
                                        }
                                        3 -> {
                                            "吧台 "
                                        }
                                        4 -> {
                                            "包间 "
                                        }
                                        else -> ""
                                    }
                                })
                            }
                            requireView().findViewById<TextView>(R.id.tv_use_type).text = useType

                            // Posted so the ImageView has been laid out and its width is known;
                            // the bitmap is built from the coupon sign at that width.
                            requireView().findViewById<ImageView>(R.id.iv_qrcode).post {
                                requireView().findViewById<ImageView>(R.id.iv_qrcode).setImageBitmap(QRCode.createQRCode("sameCity://coupon?code=${it.sign}", requireView().findViewById<ImageView>(R.id.iv_qrcode).width))
                            }

                            requireView().findViewById<TextView>(R.id.tv_use_time)
                                .text = String.format("使用时间：%s-%s", it.startUseDate, it.endUseDate)
                            requireView().findViewById<TextView>(R.id.tv_validity_period)
                                .text = String.format("有效期：%s~%s", it.startDate, it.endDate)
                            // Status 1 hides the used stamp and the QR overlay; status 2 shows
                            // both and sets isUsed. Any other value leaves the previous state in
                            // place.
                            when(it.couponStatus) {
                                1 -> {
                                    isUsed = false
                                    requireView().findViewById<ImageView>(R.id.iv_used)
                                        .visibility = View.GONE
                                    requireView().findViewById<View>(R.id.view_qrcode)
                                        .visibility = View.GONE
                                }
                                2 -> {
                                    isUsed = true
                                    requireView().findViewById<ImageView>(R.id.iv_used)
                                        .visibility = View.VISIBLE
                                    requireView().findViewById<View>(R.id.view_qrcode)
                                        .visibility = View.VISIBLE
                                }
                            }

                            // Filled last from the rules saved by the first request; compact mode
                            // separates block elements with single line breaks.
                            requireView().findViewById<TextView>(R.id.tv_use_rules)
                                .text = HtmlCompat.fromHtml(mUseRules, HtmlCompat.FROM_HTML_MODE_COMPACT)
                        }
                    } else {
                        showToast(t.message)
                    }
                }

                override fun onFailure(errorCode: Int, msg: String) {
                }
            })
        )
    }

    /**
     * Fetches the same details as getData without the rules request, but applies only couponStatus
     * and ignores the other fields.
     */
    private fun refreshStatus() {
        addDisposable(DataManager.ins.myCouponDetails(id, 1)
            .observeOn(AndroidSchedulers.mainThread())
            .doFinally {
                // finishRefresh runs at the end of every poll, including while a pull-to-refresh
                // is in progress.
                requireView().findViewById<SmartRefreshLayout>(R.id.mSmartRefreshLayout)?.run {
                    finishRefresh()
                }
            }.subscribeWith(object: CustomResourceObserver<ApiResponse<MyCouponDetails>>(this){
                override fun onSuccess(t: ApiResponse<MyCouponDetails>) {
                    if (t.isSuccessful) {
                        t.data?.let { details ->
                            when(details.couponStatus) {
                                1 -> {
                                    isUsed = false
                                    requireView().findViewById<ImageView>(R.id.iv_used)
                                        ?.visibility = View.GONE
                                    requireView().findViewById<View>(R.id.view_qrcode)
                                        ?.visibility = View.GONE
                                }
                                2 -> {
                                    isUsed = true
                                    requireView().findViewById<ImageView>(R.id.iv_used)
                                        ?.visibility = View.VISIBLE
                                    requireView().findViewById<View>(R.id.view_qrcode)
                                        ?.visibility = View.VISIBLE
                                }
                            }
                        }
                    } else {
                        // The message is shown on every poll whose response is not marked
                        // successful.
                        showToast(t.message)
                    }
                }

                override fun onFailure(errorCode: Int, msg: String) {
                }
            })
        )
    }
}
