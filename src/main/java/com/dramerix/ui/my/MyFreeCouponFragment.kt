/*
 * Shows the user's coupons as a paged list with pull-to-refresh and load-more, fetched through
 * DataManager.ins.userCoupon. initializedView wires the title bar, refresh layout, adapter and a
 * Gloading status holder. onLazyInitView then starts the first load. getData shares mPagingBean
 * with both refresh and load-more, so the page index decides what each request fetches. Tapping a
 * row opens the details screen with request code 100, and onFragmentResult uses the returned
 * position to mark that row as used.
 */
package com.dramerix.ui.my

import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.billy.android.loading.Gloading
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.dalrerio.basic.net.CustomResourceObserver
import com.dalrerio.basic.ui.CommonFragment
import com.dalrerio.core.ext.showToast
import com.dalrerio.core.models.ApiResponse
import com.dalrerio.core.models.PagingBean
import com.dramerix.R
import com.dramerix.data.DataManager
import com.dramerix.data.model.UserCoupon
import com.dramerix.utils.IntentUtil
import com.scwang.smartrefresh.layout.SmartRefreshLayout
import io.reactivex.android.schedulers.AndroidSchedulers

/**
 *    我的免费券列表界面
 */
class MyFreeCouponFragment : CommonFragment() {
    companion object {
        fun newInstance(): MyFreeCouponFragment = MyFreeCouponFragment()
    }

    /**
     * Page index shared by refresh and load-more; getData resets it to 1 on refresh and advances
     * it only after a non-empty page arrives.
     */
    private val mPagingBean = PagingBean()
    private lateinit var mAdapter: BaseQuickAdapter<UserCoupon, BaseViewHolder>
    /**
     * Nullable because the retry callback below reads this field, and it is only assigned near the
     * end of initializedView.
     */
    private var holder: Gloading.Holder? = null
    override fun getRootViewLayoutId(): Int = R.layout.fragment_list_with_title

    override fun parseArguments(extras: Bundle?) {

    }

    override fun initializedView(savedInstanceState: Bundle?) {
        requireView().findViewById<ImageView>(R.id.iv_backward).setOnClickListener() { this.pop() }
        requireView().findViewById<TextView>(R.id.tv_title).text = "我的免费券"
        requireView().findViewById<SmartRefreshLayout>(R.id.mSmartRefreshLayout).setOnRefreshListener() {
            getData(true)
        }
        requireView().findViewById<SmartRefreshLayout>(R.id.mSmartRefreshLayout).setOnLoadMoreListener() {
            getData(false)
        }
        requireView().findViewById<RecyclerView>(R.id.mRecyclerView).layoutManager = LinearLayoutManager(hostActivity)
        // convert binds one coupon; couponStatus picks whether the status image or the button row
        // is visible, and any status other than 1, 2 or 3 changes neither view.
        mAdapter = object : BaseQuickAdapter<UserCoupon, BaseViewHolder>(R.layout.list_item_my_free_coupon) {
            override fun convert(holder: BaseViewHolder, item: UserCoupon) {
                holder.setText(R.id.tv_type, item.categoryType)
                holder.setText(R.id.tv_bar_name, item.barName)
                holder.setText(R.id.tv_address, item.remark)
                holder.setText(R.id.tv_valid_end_date, "有效期至：%s".format(item.endDate))
                when (item.couponStatus) {
                    //未使用
                    1 -> {
                        holder.setVisible(R.id.iv_status, false)
                        holder.setVisible(R.id.lyt_btn, true)
                    }
                    //已使用
                    2 -> {
                        holder.setVisible(R.id.iv_status, true)
                        holder.setVisible(R.id.lyt_btn, false)
                        holder.setImageResource(R.id.iv_status, R.mipmap.ic_used)
                    }
                    //已过期
                    3 -> {
                        holder.setVisible(R.id.iv_status, true)
                        holder.setVisible(R.id.lyt_btn, false)
                        holder.setImageResource(R.id.iv_status, R.mipmap.ic_expired)
                    }
                    else -> {}
                }
                // Registering both buttons as child click targets sends their taps to
                // setOnItemChildClickListener instead of the item click listener.
                holder.addOnClickListener(R.id.btn_to_designate_hotpot)
                holder.addOnClickListener(R.id.btn_to_navigate)
            }
        }
        requireView().findViewById<RecyclerView>(R.id.mRecyclerView).adapter = mAdapter
        mAdapter.setOnItemChildClickListener { adapter, view, position ->
            val coupon = adapter.getItem(position) as UserCoupon
            // The button id decides the action: one opens SeatRewardFragment with the coupon id,
            // the other passes the coupon's mobile value to IntentUtil.call.
            when (view.id) {
                R.id.btn_to_designate_hotpot -> {
                    jump2Page(SeatRewardFragment.newInstance(coupon.id!!))
                }
                R.id.btn_to_navigate -> {
                    IntentUtil.call(_mActivity, coupon.mobile)
                }
                else -> {}
            }
        }
        mAdapter.setOnItemClickListener { adapter, view, position ->
            val coupon = adapter.getItem(position) as UserCoupon
            // The row position goes along with request code 100 so that onFragmentResult can find
            // the same row when the details screen returns.
            jump2Page(MyFreeCouponDetailsFragment.newInstance(coupon.id!!, position), requestCode = 100)
        }
        // Wrapping the refresh layout lets the holder swap it for loading, empty or failed views;
        // retry shows loading again and reloads from page 1.
        holder = (Gloading.getDefault().wrap(requireView().findViewById(R.id.mSmartRefreshLayout))
                .withRetry {
                    holder?.showLoading()
                    getData(true)
                })
        // Only the loading view is shown here; the request itself starts in onLazyInitView.
        holder?.showLoading()
    }

    override fun initializedData() {

    }

    override fun onClick(v: View?) {
        when (v!!.id) {
            else -> {
            }
        }
    }

    override fun onLazyInitView(savedInstanceState: Bundle?) {
        super.onLazyInitView(savedInstanceState)
        holder?.showLoading()
        getData(true)
    }

    override fun isStatusBarDarkFont(): Boolean = true

    override fun onFragmentResult(requestCode: Int, resultCode: Int, data: Bundle?) {
        super.onFragmentResult(requestCode, resultCode, data)
        // Only results with request code 100 and a bundle are handled, and a missing position
        // falls back to -1, which skips the update. Example: if details returns isUsed=true and
        // position=3, and row 3 has status 1, its status becomes 2. Only that row rebinds, which
        // hides its buttons and shows ic_used.
        if (null != data && requestCode == 100) {
            val isUsed = data.getBoolean("isUsed", false)
            val position = data.getInt("position", -1)
            if (-1 != position) {
                val coupon = mAdapter.data[position]
                if (coupon.couponStatus == 1 && isUsed) {
                    coupon.couponStatus = 2
                    mAdapter.notifyItemChanged(position)
                }
            }
        }
    }

    /**
     * refresh=true requests page 1 and replaces the list; false requests the current index and
     * appends to it.
     */
    private fun getData(refresh: Boolean) {
        if (refresh) mPagingBean.mPageIndex = 1
        addDisposable(DataManager.ins.userCoupon(2, mPagingBean.mPageIndex, mPagingBean.mPageSize)
                .observeOn(AndroidSchedulers.mainThread())
                .doFinally {
                    if (refresh) {
                        requireView().findViewById<SmartRefreshLayout>(R.id.mSmartRefreshLayout)?.finishRefresh()
                    } else {
                        requireView().findViewById<SmartRefreshLayout>(R.id.mSmartRefreshLayout)?.finishLoadMore()
                    }
                }
                .doOnError {
                    if (refresh) {
                        holder?.showLoadFailed()
                    }
                }
                .subscribeWith(object : CustomResourceObserver<ApiResponse<ArrayList<UserCoupon>>>(this) {
                    override fun onSuccess(t: ApiResponse<ArrayList<UserCoupon>>) {
                        if (t.isSuccessful) {
                            // If the response holds null data, the adapter and status view stay as
                            // they were.
                            t.data?.let { data ->
                                if (refresh) {
                                    mAdapter.setNewData(data)
                                    if (data.isEmpty()) {
                                        holder?.showEmpty()
                                    } else {
                                        holder?.showLoadSuccess()
                                    }
                                } else {
                                    mAdapter.addData(data)
                                }
                                // If a load-more page comes back empty, the index does not move,
                                // so the next load-more asks for the same page again.
                                if (data.isNotEmpty()) {
                                    mPagingBean.addIndex()
                                }
                            }
                        } else {
                            // On an unsuccessful response, a refresh shows the failed view and a
                            // load-more marks the adapter's load-more as failed; both show the
                            // server message.
                            if (refresh) {
                                holder?.showLoadFailed()
                            } else {
                                mAdapter.loadMoreFail()
                            }
                            showToast(t.message)
                        }
                    }

                    override fun onFailure(errorCode: Int, msg: String) {

                    }
                }))
    }

}
