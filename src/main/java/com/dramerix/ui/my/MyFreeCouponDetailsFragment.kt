/*
 * Shows one free coupon's details, chosen by the id argument, and keeps its used or expired state
 * in step with the server. When the page first becomes visible it starts an automatic refresh,
 * whose listener runs getData. getData loads the use rules and then the coupon details, fills the
 * shop info, QR code and rules, and styles the status views. A usable coupon starts startTimer,
 * which keeps calling refreshStatus to re-fetch the details and restyle only the status views.
 * isUsed is set by both loaders and is returned with position as the fragment result when the user
 * leaves.
 */
package com.dramerix.ui.my

import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout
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
import com.ruffian.library.widget.RRelativeLayout
import com.ruffian.library.widget.RTextView
import com.scwang.smartrefresh.layout.SmartRefreshLayout
import com.scwang.smartrefresh.layout.api.RefreshLayout
import com.scwang.smartrefresh.layout.listener.OnRefreshListener

import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.internal.disposables.ListCompositeDisposable

import java.util.concurrent.TimeUnit

class MyFreeCouponDetailsFragment : CommonFragment(), View.OnClickListener {

    companion object{
        /**
         * Both keys are always written, so parseArguments reads real values; position defaults to
         * -1 when the caller gives none.
         */
        fun newInstance(id:Int,position: Int = -1): MyFreeCouponDetailsFragment{
            val f = MyFreeCouponDetailsFragment()
            f.arguments = Bundle().apply {
                putInt("id",id)
                putInt("position",position)
            }
            return f
        }
    }
    private var id = 0
    private var position: Int = -1
    private var mUseRules: String = ""
    /**
     * Set only by a successful getData; the call button does nothing while it is still null.
     */
    private var mMyCouponDetails: MyCouponDetails? = null
    /**
     * Holds only the polling timers, apart from the requests registered through addDisposable, so
     * onDestroyView can stop polling on its own.
     */
    private val mRequest = ListCompositeDisposable()
    /**
     * Starts false; both loaders set it to false for status 1 and true for status 2, and status 3
     * leaves it as it was. It is sent back in the fragment result.
     */
    var isUsed = false

    override fun getRootViewLayoutId(): Int {
        return R.layout.fragment_my_free_coupon_details
    }

    override fun parseArguments(extras: Bundle?) {
        if (extras != null){
            // Bundle.getInt returns 0 for a missing key, so a bundle not built by newInstance
            // gives position 0, not -1.
            id = extras.getInt("id")
            position = extras.getInt("position")
        }
    }

    override fun initializedView(savedInstanceState: Bundle?) {
        // The back arrow and onBackPressedSupport both set the same result before leaving, so
        // whoever opened this page gets position and isUsed on either path.
        requireView().findViewById<ImageView>(R.id.iv_backward).setOnClickListener {
            setFragmentResult(RESULT_OK, Bundle().apply {
                putInt("position", position)
                putBoolean("isUsed", isUsed)
            })
            pop()
        }
        requireView().findViewById<TextView>(R.id.tv_title).text = "我的免费券详情"
        // Every refresh, the automatic one and a user pull, reloads both the rules and the details
        // through getData.
        requireView().findViewById<SmartRefreshLayout>(R.id.mSmartRefreshLayout).setOnRefreshListener(object :
            OnRefreshListener {
            override fun onRefresh(it: RefreshLayout) {
                getData()
            }
        })
        requireView().findViewById<RRelativeLayout>(R.id.lyt_call).setOnClickListener(this)
        requireView().findViewById<TextView>(R.id.tv_address).setOnClickListener(this)
        requireView().findViewById<RelativeLayout>(R.id.bottom_menu).setOnClickListener(this)
    }

    override fun onClick(v: View?) {
        when(v!!.id){
            R.id.lyt_call->{
                // The phone number comes from the last loaded details; before the first load
                // finishes, a tap is ignored.
                mMyCouponDetails?.let {
                    IntentUtil.call(_mActivity,it.barServiceMobile)
                }

            }
            R.id.tv_address->{
                try {
                    val intent = Intent()
                    // Builds a navigation deep link from the address text shown on screen,
                    // URL-encoded so that spaces and non-ASCII characters survive as the query
                    // value.
                    intent.data = Uri.parse(
                        "baidumap://map/navi?query=${
                            Uri.encode(requireView().findViewById<TextView>(R.id.tv_address).text.toString())
                        }"
                    )
                    // With no app that handles the scheme, startActivity throws, and the catch
                    // below turns that into a toast.
                    startActivity(intent)
                } catch (e: Exception) {
                    showToast("请安装百度地图后使用导航服务")
                }
            }
            R.id.bottom_menu->{
                // Clicks arrive only while the coupon is usable, because the status branches
                // disable this view for used and expired coupons.
                jump2Page(SeatRewardFragment.newInstance(id))
            }
        }

    }

    override fun initializedData() {

    }

    override fun onLazyInitView(savedInstanceState: Bundle?) {
        super.onLazyInitView(savedInstanceState)
        // autoRefresh shows the refresh header and fires the OnRefreshListener, so the first load
        // goes through the same getData path as a manual pull.
        requireView().findViewById<SmartRefreshLayout>(R.id.mSmartRefreshLayout).autoRefresh()
    }

    override fun onBackPressedSupport(): Boolean {
        setFragmentResult(RESULT_OK, Bundle().apply {
            putInt("position", position)
            putBoolean("isUsed", isUsed)
        })
        return super.onBackPressedSupport()
    }

    override fun isStatusBarDarkFont(): Boolean {
        return true
    }

    override fun onDestroyView() {
        super.onDestroyView()
        if (!mRequest.isDisposed){
            mRequest.dispose()
        }
    }

    /**
     * 轮询券码状态
     */
    internal fun startTimer(){
        // Emits a first tick after 1 second and then one every 2 seconds. The default interval
        // scheduler runs each tick off the main thread; refreshStatus moves its results back with
        // observeOn.
        mRequest.add(Observable.interval(1,2,TimeUnit.SECONDS).subscribe(
            {
                refreshStatus()
            },{
                it.printStackTrace()
            }
        ))
    }

    private fun getData(){
        // The details request starts only after the rules request succeeds. A failed rules
        // response becomes an AppException error, so the details are never fetched and the
        // observer gets the error instead.
        addDisposable(DataManager.ins.getUseRule("COUPON_FREE_USE_RULE")
            .concatMap {
                if (it.isSuccessful){
                    // mUseRules must be set here, before the details arrive, because onSuccess
                    // renders it with HtmlCompat once the details are shown.
                    mUseRules = it.data!!
                    DataManager.ins.myCouponDetails(id,2)
                }else{
                    Observable.error(AppException(it.code,it.message))
                }
            }
            .observeOn(AndroidSchedulers.mainThread())
            .doFinally {
                // doFinally runs on success, error and disposal, so the refresh header always
                // closes.
                requireView().findViewById<SmartRefreshLayout>(R.id.mSmartRefreshLayout)?.finishRefresh()
            }
            .subscribeWith(object : CustomResourceObserver<ApiResponse<MyCouponDetails>>(this){
                override fun onFailure(errorCode: Int, msg: String) {

                }

                // t can still carry a failed result even though the request completed; that case
                // only shows its message as a toast.
                override fun onSuccess(t: ApiResponse<MyCouponDetails>) {
                    if (t.isSuccessful){
                        t.data?.let {
                            mMyCouponDetails = it
                            ImageLoaderUtils.loadImage(this@MyFreeCouponDetailsFragment,it.barLogo,requireView().findViewById(R.id.iv_avatar))
                            requireView().findViewById<TextView>(R.id.tv_name).text = it.barName
                            requireView().findViewById<TextView>(R.id.tv_business_hours).text = String.format("营业时间：%s-%s",it.barStartDate,it.barEndDate)
                            requireView().findViewById<TextView>(R.id.tv_tel).text = String.format("电话：%s",it.barServiceMobile)
                            // The address parts are joined with no separators; this exact text is
                            // what the address click later encodes for navigation.
                            requireView().findViewById<TextView>(R.id.tv_address).text = "${it.barProvince}${it.barCity}${it.barArea}${it.barAddress}"
                            requireView().findViewById<RTextView>(R.id.tv_coupon_type).text = it.categoryType
                            requireView().findViewById<TextView>(R.id.tv_remark).text = it.remark
                            // Posting defers the work until after layout, so the ImageView's
                            // measured width is known and the QR bitmap is created at that width
                            // rather than at 0. The encoded content uses the coupon's sign.
                            requireView().findViewById<ImageView>(R.id.iv_qrcode).post {
                                requireView().findViewById<ImageView>(R.id.iv_qrcode).setImageBitmap(QRCode.createQRCode("sameCity://coupon?code=${it.sign}",requireView().findViewById<ImageView>(R.id.iv_qrcode).width))
                            }
                            requireView().findViewById<TextView>(R.id.tv_use_time).text = String.format("使用时间：%s-%s",it.startUseDate,it.endUseDate)
                            requireView().findViewById<TextView>(R.id.tv_validity_period).text = String.format("有效期：%s~%s",it.startDate,it.endDate)
                            //券状态   1 可用  2 已使用  3 已过期
                            when(it.couponStatus){
                                // Only this branch starts polling. A couponStatus other than 1, 2
                                // or 3 matches no branch and leaves the status views as they were.
                                1->{//券状态  可用
                                    startTimer()
                                    isUsed = false
                                    requireView().findViewById<ImageView>(R.id.iv_used).visibility = View.GONE
                                    requireView().findViewById<View>(R.id.view_qrcode).visibility = View.GONE
                                    requireView().findViewById<RelativeLayout>(R.id.bottom_menu).isEnabled = true
                                    requireView().findViewById<RelativeLayout>(R.id.bottom_menu).setBackgroundColor(Color.parseColor("#DBC189"))
                                }
                                2->{//已使用
                                    isUsed = true
                                    requireView().findViewById<ImageView>(R.id.iv_used).visibility = View.VISIBLE
                                    requireView().findViewById<View>(R.id.view_qrcode).visibility = View.VISIBLE
                                    requireView().findViewById<RelativeLayout>(R.id.bottom_menu).isEnabled = false
                                    requireView().findViewById<RelativeLayout>(R.id.bottom_menu).setBackgroundColor(Color.parseColor("#999999"))
                                }
                                // Unlike status 2, this branch also swaps in the expired image and
                                // does not touch isUsed.
                                3->{//已过期
                                    requireView().findViewById<RelativeLayout>(R.id.bottom_menu).isEnabled = false
                                    requireView().findViewById<ImageView>(R.id.iv_used).visibility = View.VISIBLE
                                    requireView().findViewById<ImageView>(R.id.iv_used).setImageResource(R.mipmap.ic_expired_big)
                                    requireView().findViewById<View>(R.id.view_qrcode).visibility = View.VISIBLE
                                    requireView().findViewById<RelativeLayout>(R.id.bottom_menu).setBackgroundColor(Color.parseColor("#999999"))
                                }
                            }
                            // Rendered after the status branches, with the rules string stored by
                            // the concatMap step.
                            requireView().findViewById<TextView>(R.id.tv_use_rules).text = HtmlCompat.fromHtml(mUseRules,HtmlCompat.FROM_HTML_MODE_COMPACT)
                        }
                    }else{
                        showToast(t.message)
                    }
                }
            })
        )
    }


    /**
     * This is a lighter version of getData. It skips the rules request and the static fields and
     * only re-applies the three status styles, so a coupon used elsewhere shows as used while the
     * page is open. It also ends the refresh header in doFinally.
     */
    private fun refreshStatus(){
        addDisposable(DataManager.ins.myCouponDetails(id,2)
            .observeOn(AndroidSchedulers.mainThread())
            .doFinally {
                requireView().findViewById<SmartRefreshLayout>(R.id.mSmartRefreshLayout)?.finishRefresh()
            }
            .subscribeWith(object : CustomResourceObserver<ApiResponse<MyCouponDetails>>(this){
                override fun onSuccess(response: ApiResponse<MyCouponDetails>) {
                    if (response.isSuccessful){
                        response.data?.let {
                            // Same branches as in getData, but with null-safe view lookups, and
                            // nothing here starts or stops the timer.
                            when(it.couponStatus){
                                1->{//券状态  可用
                                    isUsed = false
                                    requireView().findViewById<ImageView>(R.id.iv_used)?.visibility = View.GONE
                                    requireView().findViewById<View>(R.id.view_qrcode)?.visibility = View.GONE
                                    requireView().findViewById<RelativeLayout>(R.id.bottom_menu)?.isEnabled= true
                                    requireView().findViewById<RelativeLayout>(R.id.bottom_menu)?.setBackgroundColor(Color.parseColor("#DBC189"))
                                }
                                2->{//已使用
                                    isUsed = true
                                    requireView().findViewById<ImageView>(R.id.iv_used)?.visibility = View.VISIBLE
                                    requireView().findViewById<View>(R.id.view_qrcode)?.visibility = View.VISIBLE
                                    requireView().findViewById<RelativeLayout>(R.id.bottom_menu)?.isEnabled= false
                                    requireView().findViewById<RelativeLayout>(R.id.bottom_menu)?.setBackgroundColor(Color.parseColor("#999999"))
                                }
                                3->{//已过期
                                    requireView().findViewById<RelativeLayout>(R.id.bottom_menu)?.isEnabled= false
                                    requireView().findViewById<ImageView>(R.id.iv_used)?.visibility = View.VISIBLE
                                    requireView().findViewById<ImageView>(R.id.iv_used)?.setImageResource(R.mipmap.ic_expired_big)
                                    requireView().findViewById<View>(R.id.view_qrcode)?.visibility = View.VISIBLE
                                    requireView().findViewById<RelativeLayout>(R.id.bottom_menu)?.setBackgroundColor(Color.parseColor("#999999"))
                                }
                                else -> {}
                            }
                        }
                    }else{
                        showToast(response.message)
                    }
                }

                override fun onFailure(errorCode: Int, msg: String) {

                }
            })
        )

    }


}
