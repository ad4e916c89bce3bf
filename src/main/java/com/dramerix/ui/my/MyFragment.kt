/*
 * Shows the user's own page: a header with avatar and nickname, a membership row and a card for
 * the first free coupon, with menu entries that open other pages. Each time the page becomes
 * visible, onSupportVisible fills the header from the activity-scoped UserViewModel and then calls
 * getData. getData loads the user index and writes text into the views. It also stores values in
 * view tags: days left on tv_tip, coupon id on the coupon card and reward row, phone number on the
 * call row. onClick reads those tags back, so the membership, coupon, reward and call taps depend
 * on a response having arrived first.
 */
package com.dramerix.ui.my

import android.os.Bundle
import android.text.TextUtils
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import com.dalrerio.basic.net.CustomResourceObserver
import com.dalrerio.basic.ui.CommonFragment
import com.dalrerio.core.ext.showToast
import com.dalrerio.core.models.ApiResponse
import com.dramerix.R
import com.dramerix.data.DataManager
import com.dramerix.data.UserViewModel
import com.dramerix.data.model.MyData
import com.dramerix.utils.ImageLoaderUtils
import com.dramerix.utils.IntentUtil
import com.ruffian.library.widget.RImageView
import com.ruffian.library.widget.RRelativeLayout
import com.ruffian.library.widget.RTextView
import com.scwang.smartrefresh.layout.SmartRefreshLayout
import com.scwang.smartrefresh.layout.api.RefreshLayout
import com.scwang.smartrefresh.layout.listener.OnRefreshListener
import io.reactivex.android.schedulers.AndroidSchedulers

class MyFragment : CommonFragment(),View.OnClickListener{

    override fun getRootViewLayoutId(): Int = R.layout.fragment_my

    override fun isStatusBarDarkFont(): Boolean = true

    override fun parseArguments(extras: Bundle?) {}

    /**
     * Pull-to-refresh reruns getData. Ten views share this fragment as their click listener, and
     * onClick tells them apart by id.
     */
    override fun initializedView(savedInstanceState: Bundle?) {
        view!!.findViewById<SmartRefreshLayout>(R.id.mSmartRefreshLayout).setOnRefreshListener(object : OnRefreshListener {
            override fun onRefresh(refreshLayout: RefreshLayout) {
                getData()
            }
        })
        view!!.findViewById<TextView>(R.id.tv_edit).setOnClickListener(this)
        view!!.findViewById<RRelativeLayout>(R.id.lyt_member).setOnClickListener(this)
        view!!.findViewById<RTextView>(R.id.tv_buy).setOnClickListener(this)
        view!!.findViewById<TextView>(R.id.tv_share_gift).setOnClickListener(this)
        view!!.findViewById<TextView>(R.id.tv_my_free_coupon).setOnClickListener(this)
        view!!.findViewById<LinearLayout>(R.id.lyt_my_free_coupon).setOnClickListener(this)
        view!!.findViewById<RRelativeLayout>(R.id.lyt_reward).setOnClickListener(this)
        view!!.findViewById<RRelativeLayout>(R.id.lyt_call).setOnClickListener(this)
        view!!.findViewById<TextView>(R.id.tv_my_discount_coupon).setOnClickListener(this)
        view!!.findViewById<TextView>(R.id.tv_settings).setOnClickListener(this)
    }

    override fun initializedData() {}

    /**
     * Most ids push a new page with jump2Page. The last four cases instead read values that
     * getData left in view tags.
     */
    override fun onClick(v: View?) {
        when(v!!.id){
            R.id.tv_edit -> jump2Page(EditInfoFragment.newInstance(), true)                   //编辑信息
            R.id.tv_my_free_coupon -> jump2Page(MyFreeCouponFragment.newInstance(), true)     //我的免单优惠券
            R.id.tv_my_discount_coupon -> jump2Page(MyDiscountCouponFragment.newInstance(), true) //我的优惠券
            R.id.tv_share_gift -> jump2Page(ShareMemberFragment.newInstance(), true)            //分享有礼
            R.id.tv_settings -> jump2Page(SettingsFragment.newInstance(), true)        //设置
            // tv_tip's tag holds vipExpireDay from getData: zero or more is a member, who sees the card.
            R.id.lyt_member, R.id.tv_buy -> {
                // Worked example: a tag of "12" parses to 12 and opens the card details. A tag of
                // "-3" opens the purchase page. With no tag yet, the value falls back to -1, which
                // also opens the purchase page.
                val days = view!!.findViewById<TextView>(R.id.tv_tip).tag?.toString()?.toIntOrNull() ?: -1
                jump2Page(if (days >= 0) MembershipCardDetailsFragment.newInstance() else MembershipCardFragment.newInstance(), true)
            }
            // This tag holds the first coupon's id, set by getData.
            R.id.lyt_my_free_coupon ->{ val id = view!!.findViewById<LinearLayout>(R.id.lyt_my_free_coupon).tag.toString().toInt()
                jump2Page(MyFreeCouponDetailsFragment.newInstance(id), true)
            }        //免单优惠券
            // The reward row carries the same coupon id as the coupon card.
            R.id.lyt_reward ->{val id = view!!.findViewById<RRelativeLayout>(R.id.lyt_reward).tag.toString().toInt()
                jump2Page(SeatRewardFragment.newInstance(id), true)
            }                             //座位打赏
            // The call row's tag holds the first coupon's mobile number from getData.
            R.id.lyt_call -> {val phone = view!!.findViewById<RRelativeLayout>(R.id.lyt_call).tag.toString().trim()
                IntentUtil.call(_mActivity, phone)
            }                                    //致电商家
        }
    }

    /**
     * UserViewModel is scoped to the activity, so the user details it holds are shared with other
     * fragments of that activity.
     */
    override fun onSupportVisible() {
        super.onSupportVisible()
        val userViewModel = ViewModelProviders.of(_mActivity).get(UserViewModel::class.java)
        // Cached details are observed as LiveData, so later edits to them refresh the header.
        // Without a cache, fetchUser's response is used only when it is successful and carries
        // data.
        if(userViewModel.userDetailsValue != null) {
            // This runs on every return to the page, so the observer from the last one goes first.
            userViewModel.userDetails.removeObservers(this)
            userViewModel.userDetails.observe(this, Observer {
                it?.let {
                    val url = it.headerImg
                    ImageLoaderUtils.loadImage(this,url,view!!.findViewById<RImageView>(R.id.iv_avatar))
                    view!!.findViewById<TextView>(R.id.tv_name).text = it.nickName

                }
            })
        }else{
            userViewModel.fetchUser().observe(this, Observer {
                if (it != null && it.isSuccessful) {
                    it.data?.let {
                        val url = it.headerImg
                        ImageLoaderUtils.loadImage(this, url, view!!.findViewById<RImageView>(R.id.iv_avatar))
                        view!!.findViewById<TextView>(R.id.tv_name).text = it.nickName

                    }
                }
            })
        }


        // getData runs on every visible event, whichever header branch was taken above.
        getData()
    }

    /**
     * Both onSupportVisible and pull-to-refresh call this. Results are observed on the main thread
     * because they write to views. The subscription goes to addDisposable. doFinally stops the
     * refresh spinner after either success or error.
     */
    private fun getData(){
        addDisposable(DataManager.ins
            .userIndex()
            .observeOn(AndroidSchedulers.mainThread())
            .doFinally { view!!.findViewById<SmartRefreshLayout>(R.id.mSmartRefreshLayout)?.finishRefresh() }
            .subscribeWith(object: CustomResourceObserver<ApiResponse<MyData>>(this){
                // An unsuccessful response only shows its message as a toast, so the view tags
                // keep their earlier values.
                override fun onSuccess(t: ApiResponse<MyData>) {
                    if(t.isSuccessful){
                        t.data?.let {
                            // The tag on tv_edit caches the last avatar URL, so the image reloads
                            // only when the URL changes. An unset tag reads as null, so the
                            // first response always loads.
                            if(!TextUtils.equals(view!!.findViewById<TextView>(R.id.tv_edit).tag?.toString()?.trim(), it.headerImg)){
                                view!!.findViewById<TextView>(R.id.tv_edit).tag = it.headerImg
                                ImageLoaderUtils.loadImage(this@MyFragment,it.headerImg,view!!.findViewById<RImageView>(R.id.iv_avatar))
                            }
                            // tv_name's tag caches the shown nickname in the same way, so the text
                            // is reset only when it changes.
                            if(!TextUtils.equals(view!!.findViewById<TextView>(R.id.tv_name).tag?.toString()?.trim(), it.nickName)){
                                view!!.findViewById<TextView>(R.id.tv_name).tag = it.nickName
                                view!!.findViewById<TextView>(R.id.tv_name).text = it.nickName
                            }

                            // The day count is stored as a string so onClick can choose a page.
                            // The branch below uses the same value: 5 shows five days left with
                            // the renew label, and -1 shows the promotion text with the buy label.
                            view!!.findViewById<TextView>(R.id.tv_tip).tag = it.vipExpireDay.toString()
                            if(it.vipExpireDay!! >= 0){
                                view!!.findViewById<TextView>(R.id.tv_tip).text = String.format("剩余：%s 天", it.vipExpireDay)
                                view!!.findViewById<RTextView>(R.id.tv_buy).text = "续费"
                            }else{
                                view!!.findViewById<TextView>(R.id.tv_tip).text = "超值月卡 一夏放送"
                                view!!.findViewById<RTextView>(R.id.tv_buy).text = "购买"
                            }

                            // Only the first coupon is shown. With an empty list, the card is hidden.
                            if(!it.couponListVos.isNullOrEmpty()){
                                view!!.findViewById<LinearLayout>(R.id.lyt_my_free_coupon).visibility = View.VISIBLE
                                // From the first coupon, its id goes to both the card and the
                                // reward row, and its mobile number to the call row. If that
                                // element is null, the card is shown but its tags and texts keep
                                // older values.
                                val listVo = it.couponListVos!![0]
                                listVo?.let {
                                    view!!.findViewById<LinearLayout>(R.id.lyt_my_free_coupon).tag = it.id

                                    view!!.findViewById<RTextView>(R.id.tv_coupon_type).text = it.categoryType
                                    view!!.findViewById<TextView>(R.id.tv_merchant_name).text = it.barName
                                    view!!.findViewById<TextView>(R.id.tv_remark).text = it.remark
                                    view!!.findViewById<TextView>(R.id.tv_time).text = String.format("有效期至：%s", it.endDate)

                                    view!!.findViewById<RRelativeLayout>(R.id.lyt_call).tag = it.mobile
                                    view!!.findViewById<RRelativeLayout>(R.id.lyt_reward).tag = it.id
                                }
                            } else {
                                // Hiding the card leaves its tags, and those of the reward and
                                // call rows, as the last response set them.
                                view!!.findViewById<LinearLayout>(R.id.lyt_my_free_coupon).visibility = View.GONE
                            }
                        }
                    }else{
                        showToast(this@MyFragment,t.message)
                    }
                }

                // Errors are dropped here without a message. The refresh spinner is still stopped
                // by doFinally.
                override fun onFailure(errorCode: Int, msg: String) {
                }
            })
        )
    }

    companion object{
        /**
         * Takes no arguments, which matches the empty parseArguments.
         */
        fun newInstance() = MyFragment()
    }
}
