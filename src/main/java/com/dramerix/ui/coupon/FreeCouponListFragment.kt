/*
 * Displays a list of free coupons that arrives through the fragment arguments, drawing each row
 * with its remaining-stock ring and claim state. From the row, the user can open the coupon's
 * details or claim it. newInstance packs an index and the list into the arguments, and
 * parseArguments reads them back. initializedView builds the adapter, which initializedData and
 * refreshData need, since both do nothing while mAdapter is null. A successful claim through
 * getCoupon edits that row's item in place and rebinds only that row.
 */
package com.dramerix.ui.coupon

import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.recyclerview.widget.LinearLayoutManager

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.dalrerio.basic.net.CustomResourceObserver
import com.dalrerio.basic.ui.CommonFragment
import com.dalrerio.core.ext.showToast
import com.dalrerio.core.models.ApiResponse
import com.dramerix.R
import com.dramerix.data.DataManager
import com.dramerix.data.model.CouponInfo
import com.dramerix.ui.main.MainActivity
import com.dramerix.ui.my.FreeCouponDetailsFragment
import com.dramerix.utils.ImageLoaderUtils
import com.dramerix.views.CircleProgressBar
import com.ruffian.library.widget.RImageView

import io.reactivex.android.schedulers.AndroidSchedulers

import kotlinx.android.synthetic.main.fragment_list.*

class FreeCouponListFragment : CommonFragment() {

    companion object {

        @JvmStatic
        fun newInstance(index: Int = 0, data: ArrayList<CouponInfo>): FreeCouponListFragment {
            val fragment = FreeCouponListFragment()
            val bundle = Bundle()
            bundle.putInt("index", index)
            bundle.putParcelableArrayList("data", data)
            fragment.arguments = bundle
            return fragment
        }
    }

    // Zero shows each row's claim button, and any other value hides it.
    private var mIndex: Int? = 0
    private var mData: ArrayList<CouponInfo>? = null
    // Stays null until initializedView runs.
    private var mAdapter: BaseQuickAdapter<CouponInfo, BaseViewHolder>? = null

    override fun parseArguments(extras: Bundle?) {
        if (extras != null) {
            // getInt returns 0 when the key is absent, so a missing index acts like the first tab.
            mIndex = extras.getInt("index")
            mData = extras.getParcelableArrayList("data")
        }
    }

    override fun getRootViewLayoutId(): Int {
        return R.layout.fragment_list
    }

    override fun isImmersionBarEnabled(): Boolean {
        return false
    }

    override fun initializedView(savedInstanceState: Bundle?) {
        mRecyclerView.layoutManager = LinearLayoutManager(hostActivity)
        mAdapter = object : BaseQuickAdapter<CouponInfo, BaseViewHolder>(R.layout.list_item_free_coupon_hall) {
            override fun convert(helper: BaseViewHolder, item: CouponInfo) {
                val ivLogo = helper.getView<RImageView>(R.id.riv_logo)
                val barLogo = item.barLogo
                ImageLoaderUtils.loadImage(this@FreeCouponListFragment, barLogo, ivLogo)
                helper.setText(R.id.tv_name, item.barName)
                helper.setText(R.id.tv_remark, item.remark)
                helper.setText(R.id.tv_address, item.barAddress)
                helper.setText(R.id.tv_count, String.format("%s张", item.stockAmount))
                val circleProgressBar = helper.getView<CircleProgressBar>(R.id.circleProgress)
                // Remaining stock as a percentage of the total amount
                val progress = item.stockAmount!!.toFloat() / item.amount!! * 100
                // For example, with 3 left of 8, the value is 37.5, which toInt truncates to 37.
                circleProgressBar.progress = progress.toInt()
                val lytStatus = helper.getView<LinearLayout>(R.id.lyt_status)
                val ivNone = helper.getView<ImageView>(R.id.iv_none)
                val tvUse = helper.getView<TextView>(R.id.tv_use)
                // Type 1 means claimable and type 2 means already claimed; each branch sets every
                // visibility again because recycled views keep the state of the row bound before.
                when (item.receivedType) {
                    1 -> {
                        tvUse.text = "立即领取"
                        tvUse.isEnabled = true
                        // A sold-out coupon swaps the ring and status for the empty image, yet the
                        // button stays enabled.
                        if (item.stockAmount == 0) {
                            circleProgressBar.visibility = View.GONE
                            lytStatus.visibility = View.GONE
                            ivNone.visibility = View.VISIBLE
                            ivNone.setImageResource(R.mipmap.ic_none)
                        } else {
                            circleProgressBar.visibility = View.VISIBLE
                            lytStatus.visibility = View.VISIBLE
                            ivNone.visibility = View.GONE
                        }
                    }
                    2 -> {
                        tvUse.text = "已领取"
                        tvUse.isEnabled = false
                        circleProgressBar.visibility = View.VISIBLE
                        lytStatus.visibility = View.VISIBLE
                        ivNone.visibility = View.GONE
                    }
                }

                if (mIndex == 0) {
                    // INVISIBLE on other tabs keeps the button's space, so rows line up the same
                    // on every tab.
                    tvUse.visibility = View.VISIBLE
                } else {
                    tvUse.visibility = View.INVISIBLE
                }
                // Without this registration, taps on tv_use never reach the child-click listener
                // below.
                helper.addOnClickListener(R.id.tv_use)
            }
        }
        mRecyclerView.adapter = mAdapter
        // A tap anywhere else on the row opens the details screen for that coupon's id.
        mAdapter!!.setOnItemClickListener { adapter, _, position ->
            val item = adapter.getItem(position) as CouponInfo
            (hostActivity as MainActivity).start(FreeCouponDetailsFragment.newInstance(item.id!!))
        }
        mAdapter!!.setOnItemChildClickListener { adapter, view, position ->
            val item = adapter.getItem(position) as CouponInfo
            if (view.id == R.id.tv_use) {
                getCoupon(item.id!!, position)
            }
        }
    }

    override fun initializedData() {
        if (mAdapter != null) {
            // Shows the list that came in the arguments once the adapter exists.
            mAdapter!!.setNewData(mData)
        }
    }

    override fun onClick(v: View) {

    }

    // Swaps in a new list from outside; it is ignored if called before initializedView has built
    // the adapter.
    fun refreshData(data: ArrayList<CouponInfo>) {
        if (mAdapter != null) {
            mAdapter!!.setNewData(data)
            mAdapter!!.notifyDataSetChanged()
        }
    }

    // Claims one coupon and, on success, updates the cached item instead of reloading the list;
    // the position is the one captured when the button was tapped.
    private fun getCoupon(couponId: Int, position: Int) {
        showLoadingDialog()
        addDisposable(DataManager.ins.getCoupon(couponId)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeWith(object : CustomResourceObserver<ApiResponse<String>>(this) {
                    // Results are delivered on the main thread, so the adapter can be touched
                    // directly here.
                    override fun onSuccess(t: ApiResponse<String>) {
                        if (t.isSuccessful) {
                            val item = mAdapter?.getItem(position) as CouponInfo
                            // With type 2 and stock lowered by one, for example from 5 to 4,
                            // rebinding shows "已领取", disables the button and redraws the ring.
                            item.receivedType = 2
                            item.stockAmount = item.stockAmount?.minus(1)
                            mAdapter?.notifyItemChanged(position)
                        } else {
                            // A reply the server marks as unsuccessful only shows its message, and
                            // the row stays unchanged.
                            showToast(t.message)
                        }
                    }

                    override fun onFailure(errorCode: Int, msg: String) {

                    }
                })
        )
    }
}
