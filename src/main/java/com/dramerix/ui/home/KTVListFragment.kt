/*
 * Shows a paged list of KTV bars for one city and lets the user open a bar's coupon list or start
 * map navigation to its address. Each call to getData fetches one page from DataManager.index,
 * fills or extends the adapter, and moves mPagingBean forward. A Gloading holder wrapped around
 * the RecyclerView shows the loading, empty, failed and success states for first-page loads. The
 * fragment talks to its host through the activity-scoped EventBus: it takes a sticky
 * EventRefreshData and posts EventFinishRefresh or EventFinishLoadMore once each request ends.
 * initializedView must build the adapter and holder before onLazyInitView sends the first request.
 */
package com.dramerix.ui.home

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View

import androidx.recyclerview.widget.LinearLayoutManager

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
import com.dramerix.data.event.EventFinishLoadMore
import com.dramerix.data.event.EventFinishRefresh
import com.dramerix.data.event.EventRefreshData
import com.dramerix.data.model.BarKTV
import com.dramerix.ui.main.MainActivity
import com.dramerix.utils.ImageLoaderUtils

import io.reactivex.android.schedulers.AndroidSchedulers

import java.util.ArrayList

import kotlinx.android.synthetic.main.fragment_list.*

import me.yokeyword.eventbusactivityscope.EventBusActivityScope

import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class KTVListFragment : CommonFragment() {

    companion object {
        @JvmStatic
        fun newInstance() = KTVListFragment()
    }

    /**
     * Holds the current page; it resets to 1 on refresh and advances only after a non-empty page
     * arrives.
     */
    private val mPagingBean = PagingBean()
    private lateinit var mAdapter: BaseQuickAdapter<BarKTV, BaseViewHolder>
    /**
     * Created in initializedView; the retry lambda reads it through the property, so it sees the
     * wrapped holder.
     */
    private var holder: Gloading.Holder? = null
    /**
     * Last city requested; set by events, refreshCity and every getData call, and used to drop
     * stale responses.
     */
    private var mCity = "成都市"

    override fun getRootViewLayoutId(): Int {
        return R.layout.fragment_list
    }

    override fun initializedData() {
    }

    override fun onClick(v: View) {
    }

    override fun parseArguments(bundle: Bundle?) {
    }

    override fun isImmersionBarEnabled(): Boolean {
        return false
    }

    override fun initializedView(savedInstanceState: Bundle?) {
        mRecyclerView.layoutManager = LinearLayoutManager(_mActivity)
        // Binds each BarKTV's logo, name, opening-hours text and joined address; the address view
        // gets a child listener, so taps on it go to the child-click handler instead of the item
        // handler.
        mAdapter =
            object : BaseQuickAdapter<BarKTV, BaseViewHolder>(R.layout.list_item_home) {
                override fun convert(holder: BaseViewHolder, item: BarKTV) {
                    ImageLoaderUtils.loadImage(
                        this@KTVListFragment,
                        item.barLogo,
                        holder.getView(R.id.mIvPic)
                    )
                    holder.setText(R.id.mTvName, item.barName)
                        .setText(
                            R.id.mTvTime,
                            String.format("营业时间：%s-%s", item.barStartDate, item.barEndDate)
                        )
                        .setText(
                            R.id.mTvAddress,
                            item.barProvince + item.barCity + item.barArea + item.barAddress
                        )
                        .addOnClickListener(R.id.mTvAddress)
                }
            }
        mRecyclerView.adapter = mAdapter
        mAdapter.setOnItemClickListener { adapter, _, position ->
            val item = adapter.getItem(position) as BarKTV
            (hostActivity as MainActivity).start(MerchantCouponListFragment.newInstance(item.id!!))
        }
        mAdapter.setOnItemChildClickListener { adapter, view, position ->
            val item = adapter.getItem(position) as BarKTV
            when (view.id) {
                R.id.mTvAddress -> {
                    // Open Baidu Maps navigation to the bar's address
                    try {
                        val intent = Intent()
                        intent.data =
                            Uri.parse("baidumap://map/navi?query=" + Uri.encode(listOfNotNull(item.barProvince, item.barCity, item.barArea, item.barAddress).joinToString("")))
                        startActivity(intent)
                    } catch (e: Exception) {
                        showToast("请安装百度地图后使用导航服务")
                    }

                }
            }
        }
        // Paired with the unregister in onDestroyView; because the subscriber is sticky, the last
        // posted EventRefreshData arrives right away on register.
        EventBusActivityScope.getDefault(_mActivity).register(this)
        // A retry shows loading again and requests the first page for the current city.
        holder = Gloading.getDefault().wrap(mRecyclerView).withRetry {
            holder?.showLoading()
            getData(true, mCity)
        }
        holder?.showLoading()
    }

    override fun onLazyInitView(savedInstanceState: Bundle?) {
        super.onLazyInitView(savedInstanceState)
        holder?.showLoading()
        getData(true, mCity)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        EventBusActivityScope.getDefault(_mActivity).unregister(this)
    }

    /**
     * Runs on the main thread, and the event decides both the city and whether to refresh or
     * append.
     */
    @Subscribe(threadMode = ThreadMode.MAIN, sticky = true)
    fun onRefreshDataEvent(eventRefreshData: EventRefreshData) {
        mCity = eventRefreshData.city
        getData(eventRefreshData.isRefresh, eventRefreshData.city)
    }

    fun refreshCity(city: String) {
        mCity = city
    }

    fun refresh() {
        getData(true, mCity)
    }

    fun loadMore() {
        getData(false, mCity)
    }

    /**
     * Storing city in mCity before the request is what lets onSuccess detect responses for a city
     * the user has since left.
     */
    fun getData(isRefresh: Boolean, city: String = "成都市") {
        mCity = city
        if (isRefresh) {
            mPagingBean.mPageIndex = 1
        }

        addDisposable(DataManager.ins.index(mCity, 2, mPagingBean.mPageIndex, mPagingBean.mPageSize)
            .observeOn(AndroidSchedulers.mainThread())
            .doFinally {
                if (isRefresh) {
                    EventBusActivityScope.getDefault(_mActivity).post(EventFinishRefresh())
                } else {
                    EventBusActivityScope.getDefault(_mActivity).post(EventFinishLoadMore())
                }
            }
            .doOnError {
                if (isRefresh) {
                    holder?.showLoadFailed()
                }
            }
            .subscribeWith(object : CustomResourceObserver<ApiResponse<ArrayList<BarKTV>>>(
                this
            ) {
                override fun onFailure(code: Int, message: String) {
                }

                override fun onSuccess(t: ApiResponse<ArrayList<BarKTV>>) {
                    // An answer for a city that is no longer mCity is dropped.
                    if (city != mCity) return
                    if (t.isSuccessful) {
                        t.data?.let {
                            if (isRefresh) {
                                mAdapter.setNewData(it)
                                if (it.isEmpty()) {
                                    holder?.showEmpty()
                                } else {
                                    holder?.showLoadSuccess()
                                }
                            } else {
                                mAdapter.addData(it)
                            }
                            // For example, a first page of 10 bars moves the index to 2, so
                            // loadMore asks for page 2; if page 2 is empty, the index stays at 2.
                            if (it.isNotEmpty()) {
                                mPagingBean.addIndex()
                            }
                        }
                    } else {
                        // The server answered but reported failure, so its message is shown and
                        // the matching refresh or load-more state is marked as failed.
                        if (isRefresh) {
                            holder?.showLoadFailed()
                        } else {
                            mAdapter.loadMoreFail()
                        }
                        showToast(t.message)
                    }
                }
            })
        )
    }
}
