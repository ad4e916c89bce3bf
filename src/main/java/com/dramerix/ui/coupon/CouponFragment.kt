/*
 * Shows coupon grab sessions for a city as tabs over a ViewPager of coupon list pages. getData
 * fetches the free coupon hall for a city and builds mWaitBeginList: first the running session,
 * but only when it has a robDate, then each upcoming one. It then rebuilds the tabs and the pager
 * adapter from that list, so tab i and page i always describe the same entry. Loads start from the
 * first lazy display, pull-to-refresh, the retry button, every later visibility and sticky city
 * events on the activity-scoped bus. Tab selection and page selection drive each other to stay in
 * step.
 */
package com.dramerix.ui.coupon

import android.graphics.Color
import android.os.Bundle
import android.text.TextUtils
import android.view.View
import android.widget.TextView

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter
import androidx.viewpager.widget.ViewPager

import com.billy.android.loading.Gloading
import com.dalrerio.basic.net.CustomResourceObserver
import com.dalrerio.basic.ui.CommonFragment
import com.dalrerio.core.ext.showToast
import com.dalrerio.core.models.ApiResponse
import com.google.android.material.tabs.TabLayout
import com.dramerix.R
import com.dramerix.data.DataManager
import com.dramerix.data.event.EventRefreshData
import com.dramerix.data.model.FreeCouponHall
import com.dramerix.data.model.WaitBegin

import io.reactivex.android.schedulers.AndroidSchedulers

import kotlinx.android.synthetic.main.fragment_coupon.*

import me.yokeyword.eventbusactivityscope.EventBusActivityScope

import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class CouponFragment : CommonFragment() {
    /**
     * Loading, empty and failed state wrapper around the refresh layout; it is created in
     * initializedView, so calls made before then are skipped through the safe call.
     */
    private var holder: Gloading.Holder? = null

    private lateinit var mAdapter: MyPagerAdapter
    private lateinit var tabLayout: TabLayout

    /**
     * Ordered source for both tabs and pages; index i is tab i and page i.
     */
    private var mWaitBeginList = ArrayList<WaitBegin>()

    /**
     * Stays true until the first successful answer is handled; it decides whether onLazyInitView
     * or onSupportVisible starts a load.
     */
    private var isFirstLoadData = true

    /**
     * City reused by refresh, retry and visibility reloads; every getData call and every city
     * event overwrite it.
     */
    private var mCity = "成都市"

    companion object {
        fun newInstance(): CouponFragment {
            return CouponFragment()
        }
    }

    override fun isStatusBarDarkFont(): Boolean {
        return true
    }

    override fun getRootViewLayoutId(): Int {
        return R.layout.fragment_coupon
    }

    override fun initializedView(savedInstanceState: Bundle?) {
        // Pull-to-refresh empties both the list and the pager before reloading the current city.
        mSmartRefreshLayout.setOnRefreshListener {
            mWaitBeginList.clear()
            mAdapter.clearData()
            getData(mCity)
        }
        tabLayout = findViewById(R.id.tabLayout)
        tabLayout.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            override fun onTabReselected(tab: TabLayout.Tab?) {

            }

            override fun onTabUnselected(tab: TabLayout.Tab?) {
                // Every tab gets a custom view in getData, so the listener can recolour it; the
                // two colours mark unselected and selected tabs.
                tab!!.customView!!.setBackgroundColor(Color.parseColor("#18192E"))
            }

            override fun onTabSelected(tab: TabLayout.Tab?) {
                tab!!.customView!!.setBackgroundColor(Color.parseColor("#7E6EF9"))
                // Tab to page; the page listener below goes back to the tab, and since reselecting
                // a tab does nothing here, that round trip stops.
                viewPager.currentItem = tab.position
            }
        })

        viewPager.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrollStateChanged(state: Int) {

            }

            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {

            }

            override fun onPageSelected(position: Int) {
                val tabAt = tabLayout.getTabAt(position)
                // Page to tab, so swiping the pager also highlights the matching tab.
                tabAt!!.select()
            }
        })
        // Keeps three pages on each side of the current one alive.
        viewPager.offscreenPageLimit = 3
        mAdapter = MyPagerAdapter(childFragmentManager)
        viewPager.adapter = mAdapter
        // The subscription is sticky, so a city event posted before this call is delivered right
        // after it; onDestroyView undoes the registration.
        EventBusActivityScope.getDefault(_mActivity).register(this)

        // Retry shows the loading state again and reloads whatever city is current.
        holder = Gloading.getDefault().wrap(mSmartRefreshLayout)
            .withRetry {
                holder?.showLoading()
                getData(mCity)
            }

        holder?.showLoading()
    }

    override fun onClick(view: View?) {
        when (view!!.id) {
        }
    }

    override fun onLazyInitView(savedInstanceState: Bundle?) {
        super.onLazyInitView(savedInstanceState)
        // Only the first display loads here; later displays go through onSupportVisible.
        if (isFirstLoadData) {
            holder?.showLoading()
            getData(mCity)
        }
    }

    override fun parseArguments(extras: Bundle?) {

    }

    override fun initializedData() {

    }

    override fun onDestroyView() {
        super.onDestroyView()
        EventBusActivityScope.getDefault(_mActivity).unregister(this)
    }

    override fun onSupportVisible() {
        super.onSupportVisible()
        // After the first success, every return to this fragment clears and reloads the current
        // city.
        if (!isFirstLoadData) {
            mWaitBeginList.clear()
            mAdapter.clearData()
            getData(mCity)
        }
    }

    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    fun onRefreshDataEvent(eventRefreshData: EventRefreshData) {
        // A city event switches the city for all later reloads as well as this one.
        mCity = eventRefreshData.city
        mWaitBeginList.clear()
        mAdapter.clearData()
        getData(eventRefreshData.city)
    }

    private fun getData(city: String = "成都市") {
        mCity = city
        addDisposable(DataManager.ins.freeCouponHall(city)
            .observeOn(AndroidSchedulers.mainThread())
            .doFinally {
                // Runs after success and after error, so the pull-to-refresh indicator always
                // stops.
                mSmartRefreshLayout?.finishRefresh()
            }
            .doOnError {
                holder?.showLoadFailed()
            }
            .subscribeWith(object : CustomResourceObserver<ApiResponse<FreeCouponHall>>(this) {
                override fun onSuccess(t: ApiResponse<FreeCouponHall>) {
                    if (t.isSuccessful) {
                        val mFreeCouponHall = t.data
                        if (mFreeCouponHall != null) {
                            // A running session is built from grabbings and marked with isBegin.
                            // If grabbings is null or its robDate is null or empty, no running tab
                            // is added.
                            val waitBegin = WaitBegin()
                            if (mFreeCouponHall.grabbings != null) {
                                mFreeCouponHall.grabbings?.robDate?.let { waitBegin.robDate = it }
                                mFreeCouponHall.grabbings?.couponInfos?.let { waitBegin.couponInfos = it }
                                waitBegin.isBegin = true
                            }

                            // Loads can overlap (a city event while the first load runs), so
                            // the tabs come from this answer only.
                            mWaitBeginList.clear()
                            if (!TextUtils.isEmpty(waitBegin.robDate)) mWaitBeginList.add(waitBegin)

                            val list = ArrayList<WaitBegin>()
                            // Each upcoming session is appended after the running one, in the
                            // order the server sent.
                            mFreeCouponHall.waitBegin?.forEach {
                                list.add(it!!)
                            }
                            mWaitBeginList.addAll(list)

                            //当只有一个坑位的时候或者有两个坑位的时候，隐藏滑动tab
                            if (mFreeCouponHall != null) {
                                // For example, grabbings with two upcoming entries gives fixed
                                // tabs, with three it gives scrollable tabs, and no grabbings at
                                // all always gives scrollable tabs.
                                if (mFreeCouponHall.grabbings != null && mFreeCouponHall.waitBegin == null) {
                                    tabLayout.tabMode = TabLayout.MODE_FIXED
                                } else if (mFreeCouponHall.grabbings != null && mFreeCouponHall.waitBegin != null && mFreeCouponHall.waitBegin!!.size <= 2) {
                                    tabLayout.tabMode = TabLayout.MODE_FIXED
                                } else {
                                    tabLayout.tabMode = TabLayout.MODE_SCROLLABLE
                                }
                            }

                            // Tabs are rebuilt from scratch so their count and order match
                            // mWaitBeginList, which the adapter receives next.
                            tabLayout.removeAllTabs()
                            mWaitBeginList.forEachIndexed { index, wb ->
                                val tabView = View.inflate(_mActivity, R.layout.custom_tablayout, null)
                                val tv_date = tabView.findViewById<TextView>(R.id.tv_date)
                                val tv_status = tabView.findViewById<TextView>(R.id.tv_status)
                                tv_date.text = wb.robDate
                                // The status text tells the running session apart from upcoming
                                // ones.
                                if (wb.isBegin) {

                                    tv_status.text = "抢券中"
                                } else {
                                    tv_status.text = "即将开始"
                                }
                                tabLayout.addTab(tabLayout.newTab().setCustomView(tabView))

                            }
                            // Clearing and then filling makes the adapter count equal the new list
                            // size.
                            mAdapter.clearData()
                            mAdapter.updateData(mWaitBeginList)

                            // On later loads, the page fragments that already exist would keep old
                            // coupons, so the pager jumps to the first page and each page
                            // fragment, fetched through instantiateItem, gets its entry's coupons
                            // directly.
                            if (!isFirstLoadData) {
                                if (mWaitBeginList.size > 0) {
                                    viewPager.setCurrentItem(0, true)
                                }
                                mWaitBeginList.forEachIndexed { index, wb ->

                                    (viewPager.adapter?.instantiateItem(
                                        viewPager, index
                                    ) as FreeCouponListFragment).refreshData(mWaitBeginList[index].couponInfos)
                                }
                            }
                            isFirstLoadData = false
                            // An empty list, meaning no usable running session and no upcoming
                            // ones, shows the empty state instead of blank tabs.
                            if (mWaitBeginList.isEmpty()) {
                                holder?.showEmpty()
                            } else {
                                holder?.showLoadSuccess()
                            }
                        }
                    } else {
                        // An unsuccessful answer shows the failed state, which offers retry, plus
                        // the server message as a toast.
                        holder?.showLoadFailed()
                        showToast(msg = t.message)
                    }
                }

                override fun onFailure(errorCode: Int, msg: String) {

                }
            }))
    }


    /**
     * ViewPager的适配器
     */
    class MyPagerAdapter(fm: FragmentManager) : FragmentStatePagerAdapter(fm) {
        /**
         * The adapter's own copy of the entries; updateData copies them in, so clearing
         * mWaitBeginList leaves the pages alone until this adapter is updated.
         */
        private var mData = ArrayList<WaitBegin>()
        override fun getItem(position: Int): Fragment {
            // Each page is created with its index and the coupons of the matching entry.
            return FreeCouponListFragment.newInstance(position, mData[position].couponInfos)
        }

        override fun getCount(): Int {
            return mData.size
        }

        fun updateData(data: ArrayList<WaitBegin>) {
            mData.clear()
            mData.addAll(data)
            // Notifying after both changes makes the pager re-read getCount and the pages.
            notifyDataSetChanged()
        }

        fun clearData() {
            mData.clear()
            notifyDataSetChanged()
        }
    }
}
