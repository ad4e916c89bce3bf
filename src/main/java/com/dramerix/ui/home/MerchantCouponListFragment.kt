/*
 * Shows one merchant's details above a paged list of its coupons, and lets the user claim a coupon
 * or open its details. The merchant id comes from the arguments bundle. A refresh chains a
 * merchant-info request into the first coupon page, fills the header and replaces the list, while
 * load-more fetches only further coupon pages and appends them. Both paths share mPagingBean. The
 * header views are lateinit fields bound in getHeaderView during initializedView, so they exist
 * before any response is rendered, and a Gloading holder wrapping the refresh layout shows the
 * loading, empty and failed states.
 */
package com.dramerix.ui.home

import android.annotation.SuppressLint
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.billy.android.loading.Gloading
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseQuickAdapter.OnItemChildClickListener
import com.chad.library.adapter.base.BaseQuickAdapter.OnItemClickListener
import com.chad.library.adapter.base.BaseViewHolder
import com.dalrerio.basic.net.CustomResourceObserver
import com.dalrerio.basic.ui.CommonFragment
import com.dalrerio.core.ext.showToast
import com.dalrerio.core.models.ApiResponse
import com.dalrerio.core.models.PagingBean
import com.dalrerio.core.net.AppException
import com.dramerix.R
import com.dramerix.data.DataManager
import com.dramerix.data.model.MerchantCoupon
import com.dramerix.data.model.MerchantInfo
import com.dramerix.ui.my.DiscountCouponDetailsFragment
import com.dramerix.utils.ImageLoaderUtils
import com.dramerix.utils.IntentUtil
import com.dramerix.views.CircleProgressBar
import com.ruffian.library.widget.RRelativeLayout
import com.ruffian.library.widget.RTextView
import com.scwang.smartrefresh.layout.SmartRefreshLayout
import com.yanyusong.y_divideritemdecoration.Y_Divider
import com.yanyusong.y_divideritemdecoration.Y_DividerBuilder
import com.yanyusong.y_divideritemdecoration.Y_DividerItemDecoration

import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers

class MerchantCouponListFragment : CommonFragment(), View.OnClickListener {

    companion object {
        @JvmStatic
        fun newInstance(id: Int): MerchantCouponListFragment {
            val fragment = MerchantCouponListFragment()
            val bundle = Bundle()
            bundle.putInt("id", id)
            fragment.arguments = bundle
            return fragment
        }
    }

    /**
     * Page cursor shared by getData and loadMore: a refresh resets it to 1, and it advances only
     * after a non-empty page arrives.
     */
    private val mPagingBean = PagingBean()

    /**
     * Starts at 0 and stays 0 when no arguments bundle arrives; every request force-unwraps it.
     */
    private var merchantId: Int? = 0
    /**
     * Null until initializedView wraps the refresh layout, which is why every use goes through a
     * safe call.
     */
    private var holder: Gloading.Holder? = null

    private lateinit var mAdapter: BaseQuickAdapter<MerchantCoupon, BaseViewHolder>
    private lateinit var mRecyclerView2: RecyclerView
    private lateinit var tvName: TextView
    private lateinit var tvAddress: TextView
    private lateinit var tvBusinessHours: TextView
    private lateinit var tvTel: TextView
    private lateinit var lytCall: RRelativeLayout
    private lateinit var mAdapter2: BaseQuickAdapter<String, BaseViewHolder>

    /**
     * Saved by the merchant-info step of getData and rendered once the coupon page arrives;
     * onClick also reads the phone number from it, so it is null until the first successful
     * refresh.
     */
    private var mMerchantInfo: MerchantInfo? = null


    override fun getRootViewLayoutId(): Int {
        return R.layout.fragment_list_with_title
    }


    /**
     * If the bundle lacks the "id" key, getInt returns 0.
     */
    override fun parseArguments(extras: Bundle?) {
        extras?.let {
            merchantId = extras.getInt("id")
        }
    }

    /**
     * Sets the adapter and header and shows the loading placeholder, but issues no request; the
     * first fetch starts in onLazyInitView.
     */
    override fun initializedView(savedInstanceState: Bundle?) {
        requireView().findViewById<ImageView>(R.id.iv_backward).setOnClickListener {
            pop()
        }
        requireView().findViewById<TextView>(R.id.tv_title).text = "商家优惠券"

        requireView().findViewById<SmartRefreshLayout>(R.id.mSmartRefreshLayout).setOnRefreshListener {
            getData(true)
        }
        requireView().findViewById<SmartRefreshLayout>(R.id.mSmartRefreshLayout).setOnLoadMoreListener {
            loadMore()
        }

        requireView().findViewById<RecyclerView>(R.id.mRecyclerView).layoutManager = LinearLayoutManager(hostActivity)
        mAdapter = object : BaseQuickAdapter<MerchantCoupon, BaseViewHolder>(R.layout.list_item_merchant_coupon) {
            @SuppressLint("SetTextI18n")
            override fun convert(helper: BaseViewHolder, item: MerchantCoupon) {
                helper.setText(R.id.tv_category, item.categoryType)
                helper.setText(R.id.tv_money, item.remark)
                helper.setText(R.id.tv_count, item.stockAmount.toString() + "张")
                val circleProgress = helper.getView<CircleProgressBar>(R.id.circleProgress)
                // Stock left as a percentage of the total: 30 left of 120 gives 25.0, drawn as 25.
                // A missing count reads as 0, and without a total the ring stays empty.
                val total = item.amount ?: 0
                // Float division keeps the fraction before scaling, so the percentage is not lost
                // to integer truncation.
                val percent: Float = if (total > 0) ((item.stockAmount ?: 0).toFloat() / total) * 100 else 0f
                circleProgress.setProgress(percent.toInt())
                val lytStatus = helper.getView<LinearLayout>(R.id.lyt_status)
                val ivNone = helper.getView<ImageView>(R.id.iv_none)
                val tvUse = helper.getView<RTextView>(R.id.tv_use)
                // Only receivedType 1 leaves the button claimable; any other value, including
                // null, shows it as already claimed. A successful claim sets it to 2.
                if (item.receivedType != null && item.receivedType == 1) {
                    tvUse.text = "立即领取"
                    tvUse.isEnabled = true
                } else {
                    tvUse.text = "已领取"
                    tvUse.isEnabled = false
                }
                // The sold-out image replaces the status block only when stock is exactly 0; a
                // null stock still shows the status block.
                if (item.stockAmount == null || item.stockAmount != 0) {
                    lytStatus.visibility = View.VISIBLE
                    ivNone.visibility = View.GONE
                } else {
                    lytStatus.visibility = View.GONE
                    ivNone.visibility = View.VISIBLE
                }
                // Registering tv_use as a child view routes its taps to OnItemChildClickListener
                // instead of the whole-row item click.
                helper.addOnClickListener(R.id.tv_use)

            }
        }
        requireView().findViewById<RecyclerView>(R.id.mRecyclerView).adapter = mAdapter
        mAdapter.addHeaderView(getHeaderView())
        // The listener's position indexes the data list, so getItem returns the tapped coupon
        // without any header offset.
        mAdapter.onItemClickListener = OnItemClickListener { adapter, view, position ->
            val item = adapter.getItem(position) as MerchantCoupon
            // Throws if the coupon has no id.
            jump2Page(DiscountCouponDetailsFragment.newInstance(item.id!!))

        }
        mAdapter.onItemChildClickListener = OnItemChildClickListener { adapter, view, position ->
            val item = adapter.getItem(position) as MerchantCoupon
            when (view.id) {
                R.id.tv_use -> {
                    // 立即领取
                    getCoupon(item.id!!, position)
                }
            }
        }
        // Retry shows the loading state again and reruns a full refresh, including the
        // merchant-info request.
        holder = Gloading.getDefault().wrap(requireView().findViewById<SmartRefreshLayout>(R.id.mSmartRefreshLayout)).withRetry {
            holder?.showLoading()
            getData(true)
        }
        holder?.showLoading()
    }

    /**
     * Inflates the header with the coupon RecyclerView as parent only for layout params
     * (attachToRoot false, since the adapter attaches it). It binds the lateinit header fields and
     * builds the horizontal album strip. A null mInflater makes the !! below throw.
     */
    private fun getHeaderView(): View? {
        val headerView = mInflater?.inflate(R.layout.header_merchant_coupon_list, requireView().findViewById<RecyclerView>(R.id.mRecyclerView), false)
        tvName = headerView!!.findViewById(R.id.tv_name)
        mRecyclerView2 = headerView.findViewById(R.id.mRecyclerView2)
        tvAddress = headerView.findViewById(R.id.tv_address)
        tvBusinessHours = headerView.findViewById(R.id.tv_business_hours)
        tvTel = headerView.findViewById(R.id.tv_tel)
        lytCall = headerView.findViewById(R.id.lyt_call)
        lytCall.setOnClickListener(this)
        // Each album item gets a left-side divider from the builder, spacing the thumbnails in the
        // strip.
        mRecyclerView2.addItemDecoration(object : Y_DividerItemDecoration(hostActivity) {
            override fun getDivider(itemPosition: Int): Y_Divider {
                return Y_DividerBuilder().setLeftSideLine(true, 0, 12f, 0f, 0f).create()
            }
        })
        mRecyclerView2.layoutManager = LinearLayoutManager(hostActivity.applicationContext, LinearLayoutManager.HORIZONTAL, false)
        mAdapter2 = object : BaseQuickAdapter<String, BaseViewHolder>(R.layout.list_item_merchant_album) {

            override fun convert(helper: BaseViewHolder, item: String) {
                ImageLoaderUtils.loadImageDEmpty(this@MerchantCouponListFragment, item, helper.getView(R.id.iv_img))
            }
        }
        mRecyclerView2.adapter = mAdapter2
        mAdapter2.onItemClickListener = OnItemClickListener { adapter, view, position ->
        }
        return headerView
    }

    override fun initializedData() {

    }

    /**
     * The first network load happens here, after initializedView has bound every view and the
     * holder.
     */
    override fun onLazyInitView(savedInstanceState: Bundle?) {
        super.onLazyInitView(savedInstanceState)
        holder?.showLoading()
        getData(true)
    }

    /**
     * Refresh resets the page index to 1, fetches the merchant info, then fetches the coupon page
     * at the current index. A failure of the merchant-info step skips the coupon request and
     * reaches doOnError.
     */
    private fun getData(refresh: Boolean = false) {
        if (refresh) {
            mPagingBean.mPageIndex = 1
        }
        addDisposable(DataManager.ins
                .getMerchantInfo(merchantId!!)
                .concatMap {
                    if (it.isSuccessful) {
                        // Only saved here, because this step runs before observeOn moves work to
                        // the main thread; the header views are filled in onSuccess.
                        mMerchantInfo = it.data!!
                        return@concatMap DataManager.ins
                                .merchantCoupon(merchantId!!, mPagingBean.mPageIndex, mPagingBean.mPageSize)
                    } else {
                        return@concatMap Observable.error<ApiResponse<ArrayList<MerchantCoupon>>>(AppException(it.code, it.message))
                    }
                }.observeOn(AndroidSchedulers.mainThread())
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
                .subscribeWith(object : CustomResourceObserver<ApiResponse<ArrayList<MerchantCoupon>>>(this) {
                    override fun onSuccess(t: ApiResponse<ArrayList<MerchantCoupon>>) {
                        if (t.isSuccessful) {
                            // The header is rewritten on every successful coupon page, not just
                            // when the merchant changes.
                            mMerchantInfo?.let {
                                it.images?.let {
                                    // The images field is a comma-separated list of URLs:
                                    // "a.jpg,b.jpg" becomes two album items.
                                    mAdapter2.setNewData(it.split(","))
                                }
                                tvName.text = it.barName
                                tvAddress.text = it.barProvince + it.barCity + it.barArea + it.barAddress
                                tvBusinessHours.text = String.format("营业时间：%s-%s", it.barStartDate, it.barEndDate)
                                tvTel.text = String.format("电话：%s", it.barServiceMobile)
                            }
                            val data = t.data
                            if (data != null) {
                                // A refresh replaces the list, and an empty first page switches
                                // the holder to its empty view.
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
                                // An empty page leaves the index unchanged, so the next load-more
                                // asks for the same page again. After page 1 returns 10 coupons,
                                // the index moves to 2.
                                if (data.isNotEmpty()) {
                                    mPagingBean.addIndex()
                                }
                            }
                        } else {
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
                })
        )
    }

    /**
     * Fetches only the coupon page at the current index, reuses the header as it stands and
     * appends the results.
     */
    private fun loadMore() {
        addDisposable(DataManager.ins.merchantCoupon(merchantId!!, mPagingBean.mPageIndex, mPagingBean.mPageSize)
                .observeOn(AndroidSchedulers.mainThread())
                .doFinally {
                    // Ends the load-more spinner on success or error.
                    requireView().findViewById<SmartRefreshLayout>(R.id.mSmartRefreshLayout)?.finishLoadMore()
                }
                .doOnError {
                }
                .subscribeWith(object : CustomResourceObserver<ApiResponse<ArrayList<MerchantCoupon>>>(this) {
                    override fun onSuccess(t: ApiResponse<ArrayList<MerchantCoupon>>) {
                        if (t.isSuccessful) {
                            val data = t.data
                            if (data != null) {
                                mAdapter.addData(data)
                                if (data.isNotEmpty()) {
                                    mPagingBean.addIndex()
                                }
                            }
                        } else {
                            // Marks the adapter's load-more as failed and leaves the page index in
                            // place, so the same page is requested on the next attempt.
                            mAdapter.loadMoreFail()
                            showToast(t.message)
                        }
                    }

                    override fun onFailure(errorCode: Int, msg: String) {

                    }
                })

        )
    }

    /**
     * Claims a coupon, then updates the row locally instead of reloading the list. position is the
     * data index passed by the child-click listener.
     */
    private fun getCoupon(couponId: Int, position: Int) {
        showLoadingDialog()
        addDisposable(DataManager.ins.getCoupon(couponId)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeWith(object : CustomResourceObserver<ApiResponse<String>>(this) {
                    override fun onSuccess(t: ApiResponse<String>) {
                        if (t.isSuccessful) {
                            val item = mAdapter.getItem(position)
                            // receivedType 2 makes convert show the disabled "已领取" button when the
                            // row is rebound.
                            item.receivedType = 2
                            // Stock drops by one locally, e.g. 5 becomes 4. A null stock stays
                            // null.
                            item.stockAmount = item.stockAmount?.minus(1)
                            // the header view occupies the first adapter position
                            mAdapter.notifyItemChanged(position + 1)
                        }
                        // The server message is shown whether or not the claim succeeded.
                        showToast(t.message)
                    }

                    override fun onFailure(errorCode: Int, msg: String) {

                    }
                })
        )
    }

    /**
     * Only the call row is handled. It dials the merchant's service number, which is null until
     * the merchant info has loaded.
     */
    override fun onClick(v: View?) {
        when (v!!.id) {
            R.id.lyt_call -> IntentUtil.call(_mActivity, mMerchantInfo?.barServiceMobile)
        }
    }
}
