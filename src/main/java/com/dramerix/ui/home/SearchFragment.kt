package com.dramerix.ui.home

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.dalrerio.basic.net.CustomResourceObserver
import com.dalrerio.basic.ui.CommonFragment
import com.dalrerio.core.ext.showToast
import com.dalrerio.core.models.ApiResponse
import com.dalrerio.core.models.PagingBean
import com.dramerix.R
import com.dramerix.data.DataManager
import com.dramerix.data.model.BarKTV
import com.dramerix.ui.main.MainActivity
import com.dramerix.utils.ImageLoaderUtils
import com.ruffian.library.widget.REditText
import com.ruffian.library.widget.RImageView
import com.scwang.smartrefresh.layout.SmartRefreshLayout

import io.reactivex.android.schedulers.AndroidSchedulers

/**
 * 搜索
 */
class SearchFragment : CommonFragment() {
    /**
     * getData asserts this is non-null, so the "city" argument must be present before any search
     * runs.
     */
    private var mCity: String? = ""
    /**
     * Page cursor shared by every request: refresh resets it to 1, and it only advances after a
     * successful page that holds rows.
     */
    private val mPagingBean = PagingBean()
    private lateinit var mAdapter: BaseQuickAdapter<BarKTV, BaseViewHolder>

    companion object {
        @JvmStatic
        fun newInstance(
            city: String = "成都市"
        ) = SearchFragment().apply {
            // Stored under the key that parseArguments reads back.
            arguments = Bundle().apply {
                putString("city", city)
            }
        }
    }

    override fun parseArguments(extras: Bundle?) {
        if (extras != null) {
            mCity = extras.getString("city")
        }
    }

    /**
     * Every lookup uses view!!, so this must run after the root view is inflated.
     */
    override fun initializedView(savedInstanceState: Bundle?) {
        view!!.findViewById<ImageView>(R.id.iv_backward).setOnClickListener {
            pop()
        }
        // The fragment is the listener, so this tap lands in onClick below.
        view!!.findViewById<TextView>(R.id.tv_search).setOnClickListener(this)
        // Pull-down reloads page 1 and replaces the list; the load-more listener below appends the
        // next page instead.
        view!!.findViewById<SmartRefreshLayout>(R.id.mSmartRefreshLayout)
            .setOnRefreshListener { getData(true) }
        view!!.findViewById<SmartRefreshLayout>(R.id.mSmartRefreshLayout)
            .setOnLoadMoreListener { getData(false) }
        view!!.findViewById<RecyclerView>(R.id.mRecyclerView).layoutManager =
            LinearLayoutManager(_mActivity)
        mAdapter = object : BaseQuickAdapter<BarKTV, BaseViewHolder>(R.layout.list_item_home) {
            override fun convert(helper: BaseViewHolder, item: BarKTV) {
                helper.run {
                    ImageLoaderUtils.loadImage(this@SearchFragment, item.barLogo, getView<RImageView>(R.id.iv_logo))
                    setText(R.id.tv_title, item.barName)
                    // For example, start 10:00 and end 02:00 show as 营业时间：10:00-02:00.
                    setText(R.id.tv_date, String.format("营业时间：%s-%s", item.barStartDate, item.barEndDate))
                    setText(R.id.tv_address, item.barProvince + item.barCity + item.barArea + item.barAddress)
                    // The address becomes a child click, so onItemChildClickListener handles it
                    // rather than the row click.
                    addOnClickListener(R.id.tv_address)
                }
            }
        }
        view!!.findViewById<RecyclerView>(R.id.mRecyclerView).adapter = mAdapter
        // A row tap opens the coupon list for that venue, so the item's id must be non-null.
        mAdapter.setOnItemClickListener { adapter, _, i ->
            val item = adapter.getItem(i) as BarKTV
            (hostActivity as MainActivity).start(MerchantCouponListFragment.newInstance(item.id!!))
        }
        mAdapter.onItemChildClickListener =
            BaseQuickAdapter.OnItemChildClickListener { adapter, view, i ->
                val item = adapter.getItem(i) as BarKTV
                if (view.id == R.id.tv_address) {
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

    /**
     * The first fetch is page 1 with the current box text.
     */
    override fun onLazyInitView(savedInstanceState: Bundle?) {
        super.onLazyInitView(savedInstanceState)
        getData(true)
    }

    override fun onClick(v: View?) {
        if (v!!.id == R.id.tv_search) {
            getData(true)
        }
    }

    /**
     * 获取数据
     * @param refresh 是否是刷新
     */
    private fun getData(refresh: Boolean) {
        // Load-more keeps the current index, which already points past the last page that held
        // rows.
        if (refresh) {
            mPagingBean.mPageIndex = 1
        }
        // The keyword is trimmed before sending, and the subscription is passed to addDisposable.
        addDisposable(
            DataManager.ins.search(mCity!!, view!!.findViewById<REditText>(R.id.edt_content).text.toString().trim(), mPagingBean.mPageIndex, mPagingBean.mPageSize)
                .observeOn(AndroidSchedulers.mainThread())
                .doFinally {
                    //无论请求成功与否都结束刷新或加载
                    if (refresh) {
                        // doFinally runs whether the stream completes or fails, so the spinner
                        // that matches this request type always stops.
                        view!!.findViewById<SmartRefreshLayout>(R.id.mSmartRefreshLayout)
                            ?.finishRefresh()
                    } else {
                        view!!.findViewById<SmartRefreshLayout>(R.id.mSmartRefreshLayout)
                            ?.finishLoadMore()
                    }
                }
                .subscribeWith(object : CustomResourceObserver<ApiResponse<ArrayList<BarKTV>>>(this) {
                    // Null data leaves the list untouched, even on refresh.
                    override fun onSuccess(t: ApiResponse<ArrayList<BarKTV>>) {
                        if (t.isSuccessful) {
                            t.data?.let {
                                if (refresh) {
                                    mAdapter.setNewData(it)
                                } else {
                                    mAdapter.addData(it)
                                }
                                // An empty page leaves the index alone, so the next load-more asks
                                // for the same page again.
                                if (it.isNotEmpty()) {
                                    mPagingBean.addIndex()
                                }
                            }
                        } else {
                            // A server-reported failure marks load-more as failed only for append
                            // requests, and the message is toasted in both cases.
                            if (!refresh) {
                                mAdapter.loadMoreFail()
                            }
                            showToast(t.message)
                        }
                    }

                    // Failures routed here add nothing beyond doFinally stopping the indicator.
                    override fun onFailure(errorCode: Int, msg: String) {
                    }
                })
        )
    }

    override fun getRootViewLayoutId(): Int {
        return R.layout.fragment_search
    }

    override fun initializedData() {
    }
}
