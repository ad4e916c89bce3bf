/*
 * Shows a paged, pull-to-refresh list of user coupons fetched from DataManager, with a Gloading
 * holder wrapping the refresh layout to switch between loading, empty, failed and loaded states.
 * initializedView wires the views, adapter, listeners and holder, and onLazyInitView then starts
 * the first refresh, so it relies on that setup having run. getData shares mPagingBean between
 * refresh and load-more: a refresh resets the page index, and each non-empty page advances it.
 * Tapping a row opens a details fragment with request code 100, and onFragmentResult uses the
 * returned position to update that row in place.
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
import com.dramerix.views.QrCodeView
import com.ruffian.library.widget.RTextView
import com.scwang.smartrefresh.layout.SmartRefreshLayout
import io.reactivex.android.schedulers.AndroidSchedulers

class MyDiscountCouponFragment : CommonFragment() {

    /**
     * Null until initializedView creates it, which is why every use goes through a safe call.
     */
    private var holder: Gloading.Holder? = null
    /**
     * Page cursor shared by refresh and load-more requests.
     */
    private val mPagingBean = PagingBean()
    /**
     * Assigned in initializedView; onFragmentResult and the getData callbacks read it, so they
     * depend on that having run first.
     */
    private lateinit var mAdapter: BaseQuickAdapter<UserCoupon, BaseViewHolder>

    companion object {

        fun newInstance(): MyDiscountCouponFragment {
            return MyDiscountCouponFragment()
        }
    }

    override fun getRootViewLayoutId(): Int {
        return R.layout.fragment_list_with_title
    }

    override fun isStatusBarDarkFont(): Boolean {
        return true
    }

    override fun initializedView(savedInstanceState: Bundle?) {

        requireView().findViewById<ImageView>(R.id.iv_backward).setOnClickListener {
            pop()
        }

        requireView().findViewById<TextView>(R.id.tv_title).text = "我的优惠券"

        requireView().findViewById<SmartRefreshLayout>(R.id.mSmartRefreshLayout)
            .setOnRefreshListener { getData(true) }
        requireView().findViewById<SmartRefreshLayout>(R.id.mSmartRefreshLayout)
            .setOnLoadMoreListener { getData(false) }

        requireView().findViewById<RecyclerView>(R.id.mRecyclerView).layoutManager =
            LinearLayoutManager(hostActivity)

        mAdapter = object : BaseQuickAdapter<UserCoupon, BaseViewHolder>(R.layout.list_item_my_discount_coupon) {
            override fun convert(helper: BaseViewHolder, item: UserCoupon) {
                helper.setText(R.id.tv_category, item.categoryType)
                helper.setText(R.id.tv_desc, item.remark)

                val useTextView: RTextView = helper.getView(R.id.tv_use)
                val expiredImage: ImageView = helper.getView(R.id.iv_expired)

                // Status 1 shows an enabled use button, 2 shows it disabled, and 3 hides it and
                // shows the expired image; any other value changes neither view, so they keep
                // whatever a recycled holder last set.
                when (item.couponStatus) {
                    1 -> {
                        useTextView.visibility = View.VISIBLE
                        expiredImage.visibility = View.GONE

                        useTextView.text = "立即使用"
                        useTextView.isEnabled = true
                    }
                    2 -> {
                        useTextView.visibility = View.VISIBLE
                        expiredImage.visibility = View.GONE

                        useTextView.text = "已使用"
                        useTextView.isEnabled = false
                    }
                    3 -> {
                        useTextView.visibility = View.GONE
                        expiredImage.visibility = View.VISIBLE
                    }
                }

                // Routes taps on the use button to the item-child listener rather than the row
                // click listener.
                helper.addOnClickListener(R.id.tv_use)
            }
        }

        requireView().findViewById<RecyclerView>(R.id.mRecyclerView).adapter = mAdapter

        // Shows a QR dialog built from the coupon's sign; when sign is null the tap does nothing.
        mAdapter.setOnItemChildClickListener { adapter, _, position ->
            val userCoupon = adapter.getItem(position) as UserCoupon
            userCoupon.sign?.let {
                QrCodeView.create(hostActivity)
                    .setData(it)
                    .showDialog()
            }
        }

        // Passes the adapter position along so the details page can return it, and the row can
        // then be updated without reloading the list.
        mAdapter.setOnItemClickListener { adapter, _, position ->
            val userCoupon = adapter.getItem(position) as UserCoupon
            jump2Page(MyDiscountCouponDetailsFragment.newInstance(userCoupon.id!!, position), requestCode = 100)
        }

        // Retry from the failure page shows loading again and reruns a full refresh from page 1.
        holder =
            Gloading.getDefault().wrap(requireView().findViewById<SmartRefreshLayout>(R.id.mSmartRefreshLayout))
                .withRetry {
                    holder?.showLoading()
                    getData(true)
                }
        holder?.showLoading()
    }

    override fun onClick(v: View?) {
        when (v!!.id) {

        }
    }

    override fun initializedData() {
    }

    override fun parseArguments(extras: Bundle?) {
    }

    override fun onLazyInitView(savedInstanceState: Bundle?) {
        super.onLazyInitView(savedInstanceState)

        // The first load happens here rather than in initializedView, and it is a refresh, so it
        // resets paging.
        holder?.showLoading()
        getData(true)
    }

    override fun onFragmentResult(requestCode: Int, resultCode: Int, data: Bundle?) {
        super.onFragmentResult(requestCode, resultCode, data)

        when (requestCode) {
            100 -> {

                // The details page is expected to return isUsed and position; a missing position
                // falls back to -1 and is ignored.
                if (data != null) {

                    val isUsed = data.getBoolean("isUsed", false)
                    val position = data.getInt("position", -1)

                    if (-1 != position) {
                        val userCoupon = mAdapter.data[position]

                        // Only moves a row from status 1 to 2. For example, a result with position
                        // 3 and isUsed true turns row 3 from status 1 into 2, and the rebind shows
                        // the disabled button.
                        if (userCoupon.couponStatus == 1 && isUsed) {
                            userCoupon.couponStatus = 2
                            mAdapter.notifyItemChanged(position)
                        }
                    }
                }
            }
        }
    }

    private fun getData(isRefresh: Boolean) {

        // Load-more keeps the current index, which the last non-empty page has already advanced.
        if (isRefresh) {
            mPagingBean.mPageIndex = 1
        }

        // Registering the subscription with the fragment ties its lifetime to the fragment's own
        // disposables.
        this.addDisposable(
            DataManager.ins
                .userCoupon(1, mPagingBean.mPageIndex, mPagingBean.mPageSize)
                .observeOn(AndroidSchedulers.mainThread())
                .doFinally {

                    // Runs after both success and error, so the indicator that matches this
                    // request type always stops.
                    if (isRefresh) {
                        requireView().findViewById<SmartRefreshLayout>(R.id.mSmartRefreshLayout)?.finishRefresh()
                    } else {
                        requireView().findViewById<SmartRefreshLayout>(R.id.mSmartRefreshLayout)?.finishLoadMore()
                    }
                }
                .doOnError {

                    // Only a refresh switches to the failure page; a failed load-more leaves the
                    // rows already shown in place.
                    if (isRefresh) {
                        this@MyDiscountCouponFragment.holder?.showLoadFailed()
                    }
                }
                .subscribeWith(object : CustomResourceObserver<ApiResponse<ArrayList<UserCoupon>>>(this@MyDiscountCouponFragment) {
                    override fun onSuccess(t: ApiResponse<ArrayList<UserCoupon>>) {
                        if (t.isSuccessful) {
                            t.data?.apply {
                                if (isRefresh) {
                                    // A refresh replaces the whole list and picks the empty or
                                    // loaded state from the size of page 1.
                                    mAdapter.setNewData(this)
                                    if (this.isEmpty()) {
                                        this@MyDiscountCouponFragment.holder?.showEmpty()
                                    } else {
                                        this@MyDiscountCouponFragment.holder?.showLoadSuccess()
                                    }
                                } else {
                                    mAdapter.addData(this)
                                }

                                // An empty page leaves the index alone, so the next load-more asks
                                // for the same page again.
                                if (!this.isEmpty()) {
                                    mPagingBean.addIndex()
                                }
                            }
                        } else {
                            // Response arrived but reported failure: a refresh shows the failure
                            // page, while a load-more marks the adapter's load-more as failed, and
                            // the message is shown in both cases.
                            if (isRefresh) {
                                this@MyDiscountCouponFragment.holder?.showLoadFailed()
                            } else {
                                mAdapter.loadMoreFail()
                            }

                            showToast(t.message)
                        }
                    }

                    override fun onFailure(errorCode: Int, msg: String) {
                    }
                })
        )
    }
}
