/*
 * Shows a paged list of bars for one city in a RecyclerView, loading each page from
 * DataManager.ins.index. Every load goes through getData, which records the city in mCity, resets
 * or keeps the page index in mPagingBean, and on success replaces or appends the adapter data
 * while the Gloading holder switches between loading, empty, success and failed views. Loads come
 * from lazy init, the Gloading retry, refresh/loadMore, or a sticky EventRefreshData on the
 * activity-scoped EventBus, and each request ends by posting a finish event on that bus. The bus
 * registration made in initializedView is removed in onDestroyView.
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
import com.ruffian.library.widget.RImageView
import io.reactivex.android.schedulers.AndroidSchedulers
import kotlinx.android.synthetic.main.fragment_list.*
import me.yokeyword.eventbusactivityscope.EventBusActivityScope
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 * @description 首页美女酒吧列表
 */
class BarListFragment : CommonFragment() {
    /**
     * Created in initializedView by wrapping mRecyclerView and null until then, hence the safe
     * calls.
     */
    private var holder: Gloading.Holder? = null
    private lateinit var mAdapter: BaseQuickAdapter<BarKTV, BaseViewHolder>
    /**
     * Holds the page index and size shared by every request; a refresh resets the index to 1, and
     * only a non-empty page calls addIndex.
     */
    private val mPagingBean = PagingBean()
    /**
     * City used by refresh, loadMore and retry; getData overwrites it on every call, so the last
     * requested city wins.
     */
    private var mCity = "成都市"
    override fun initializedView(savedInstanceState: Bundle?) {
        mRecyclerView.layoutManager = LinearLayoutManager(hostActivity)
        mAdapter = object : BaseQuickAdapter<BarKTV, BaseViewHolder>(R.layout.list_item_home) {
            override fun convert(helper: BaseViewHolder, item: BarKTV) {
                val ivAvatar = helper.getView<RImageView>(R.id.image)
                ImageLoaderUtils.loadImage(
                    this@BarListFragment,
                    item.barLogo,
                    ivAvatar
                )
                helper.setText(R.id.title, item.barName)
                val time = String.format("营业时间：%s-%s", item.barStartDate, item.barEndDate)
                helper.setText(R.id.time, time)
                helper.setText(
                    R.id.address,
                    item.barProvince + item.barCity + item.barArea + item.barAddress
                )
                helper.addOnClickListener(R.id.address)


            }
        }
        mRecyclerView.adapter = mAdapter
        // Tapping a row opens the coupon list for that bar through the host, which must be a
        // MainActivity for the cast to succeed.
        mAdapter.setOnItemClickListener { adapter, view, position ->
            val barKTV = adapter?.getItem(position) as BarKTV
            (hostActivity as MainActivity).start(
                MerchantCouponListFragment.newInstance(
                    barKTV.id!!
                )
            )
        }


        mAdapter.setOnItemChildClickListener { adapter, view, position ->
            val item = adapter.getItem(position) as BarKTV
            when (view.id) {
                R.id.address -> {
                    try {
                        val intent = Intent()
                        // Null parts are dropped before joining, and Uri.encode escapes the joined
                        // address for the query string of the Baidu Maps navigation link.
                        intent.data =
                            Uri.parse(
                                "baidumap://map/navi?query=" + Uri.encode(listOfNotNull(item.barProvince, item.barCity, item.barArea, item.barAddress).joinToString(""))
                            )
                        startActivity(intent)
                    } catch (e: Exception) {
                        // startActivity throws when no installed app handles the link, so this
                        // path asks the user to install Baidu Maps.
                        showToast(this, "请安装百度地图后使用导航服务")
                    }
                }
            }
        }


        //注册eventBus
        EventBusActivityScope.getDefault(_mActivity).register(this)

        //状态页面管理类
        holder = Gloading.getDefault().wrap(mRecyclerView).withRetry {
            holder?.showLoading()
            getData(true, mCity)
        }
        holder?.showLoading()
    }

    /**
     * The first visible load is a refresh from page 1 with the current city.
     */
    override fun onLazyInitView(savedInstanceState: Bundle?) {
        super.onLazyInitView(savedInstanceState)
        holder?.showLoading()
        getData(true, mCity)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Matches the register call in initializedView, so the bus no longer holds this fragment
        // after its view is gone.
        EventBusActivityScope.getDefault(_mActivity).unregister(this)
    }

    /**
     * Sticky delivery means an EventRefreshData posted before registration still reaches this
     * fragment when it registers in initializedView.
     */
    @Subscribe(threadMode = ThreadMode.MAIN, sticky = true)
    public fun onRefreshDataEvent(eventRefreshData: EventRefreshData) {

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
     *   获取数据
     *   @param isRefresh  是否是下拉刷新
     */
    fun getData(isRefresh: Boolean, city: String = "成都市") {
        // Set before the request so that onSuccess can compare the city it asked for with the
        // latest requested one.
        mCity = city
        if (isRefresh) {
            mPagingBean.mPageIndex = 1
        }
        addDisposable(
            DataManager.ins.index(
                mCity,
                1,
                mPagingBean.mPageIndex,
                mPagingBean.mPageSize
            )
                .observeOn(AndroidSchedulers.mainThread())
                .doFinally {
                    // doFinally runs after completion, error or disposal, so subscribers learn
                    // that this refresh or load-more has ended.
                    if (isRefresh) {
                        EventBusActivityScope.getDefault(_mActivity).post(EventFinishRefresh())
                    } else {
                        EventBusActivityScope.getDefault(_mActivity).post(EventFinishLoadMore())
                    }
                }
                .doOnError {
                    //加载失败的页面
                    if (isRefresh) {
                        // A failed load-more leaves the current list and holder state unchanged;
                        // only a refresh switches to the failed view.
                        holder?.showLoadFailed()
                    }
                }
                .subscribeWith(object :
                    CustomResourceObserver<ApiResponse<ArrayList<BarKTV>>>(this) {
                    override fun onSuccess(model: ApiResponse<ArrayList<BarKTV>>) {
                        // An answer for a city that is no longer mCity is dropped.
                        if (city != mCity) return
                        if (model.isSuccessful) {
                            val data = model.data
                            if (data != null) {
                                if (isRefresh) {
                                    mAdapter.setNewData(data)
                                    if (data.isEmpty()) {
                                        //空页面
                                        holder?.showEmpty()
                                    } else {
                                        //加载成功页面
                                        holder?.showLoadSuccess()
                                    }
                                } else {
                                    mAdapter.addData(data)
                                }
                                // Example: a refresh gets 10 rows at index 1 and addIndex runs; a
                                // later empty load-more appends nothing and leaves the index
                                // unchanged.
                                if (data.isNotEmpty()) mPagingBean.addIndex()
                            }
                        } else {
                            if (isRefresh) {
                                holder?.showLoadFailed()
                            } else {
                                // An unsuccessful load-more keeps the shown rows and marks the
                                // adapter's load-more as failed.
                                mAdapter.loadMoreFail()
                            }
                            showToast(this@BarListFragment, model.message)
                        }
                    }

                    override fun onFailure(errorCode: Int, msg: String) {
                    }
                })
        )
    }

    override fun getRootViewLayoutId(): Int = R.layout.fragment_list

    override fun initializedData() {
    }

    override fun isImmersionBarEnabled(): Boolean = false

    override fun parseArguments(extras: Bundle?) {
    }

    override fun onClick(v: View?) {
    }

    companion object {
        @JvmStatic
        fun newInstance() = BarListFragment()
    }
}
