/*
 * Drives a home screen with a two-page pager of list fragments, an image banner, a city label and
 * a pull-to-refresh layout that passes refresh and load-more on to whichever page is current.
 * initializedView wires the views, builds the pager and its tab indicator, then either starts
 * location or asks for location permission first. startLocation stores the fix in the
 * activity-scoped UserViewModel, shows the city and may post a sticky EventRefreshData. The list
 * pages answer through EventFinishRefresh and EventFinishLoadMore, which arrive here over the
 * activity-scoped event bus and stop the spinner. Banner data loads on the first lazy setup, and
 * auto-play follows visibility.
 */
package com.dramerix.ui.home

import android.Manifest
import android.Manifest.permission.ACCESS_COARSE_LOCATION
import android.Manifest.permission.ACCESS_FINE_LOCATION
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.Color
import android.os.Bundle
import android.text.TextUtils
import android.util.Log
import android.view.View
import android.widget.ImageView

import androidx.core.content.ContextCompat
import androidx.lifecycle.ViewModelProviders
import androidx.viewpager.widget.ViewPager

import com.amap.api.location.AMapLocationClientOption
import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.bumptech.glide.request.RequestOptions
import com.dalrerio.basic.net.CustomResourceObserver
import com.dalrerio.basic.router.RRequest
import com.dalrerio.basic.router.SimpleRouter
import com.dalrerio.basic.ui.CommonFragment
import com.dalrerio.core.ext.showToast
import com.dalrerio.core.models.ApiResponse
import com.dramerix.R
import com.dramerix.data.DataManager
import com.dramerix.data.UserViewModel
import com.dramerix.data.event.EventFinishLoadMore
import com.dramerix.data.event.EventFinishRefresh
import com.dramerix.data.event.EventRefreshData
import com.dramerix.data.model.Banner
import com.dramerix.data.model.LocationInfo
import com.dramerix.utils.citypicker.CityPicker
import com.dramerix.utils.citypicker.adapter.OnPickListener
import com.dramerix.utils.citypicker.model.City
import com.dramerix.utils.citypicker.model.LocatedCity
import com.dramerix.utils.rxlocation.RxLocation
import com.ruffian.library.widget.RImageView
import com.tbruyelle.rxpermissions2.RxPermissions
import com.youth.banner.listener.OnBannerListener
import com.youth.banner.loader.ImageLoader
import com.youth.banner.transformer.ForegroundToBackgroundTransformer

import io.reactivex.disposables.Disposable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers

import java.util.ArrayList
import java.util.Arrays

import kotlinx.android.synthetic.main.fragment_home.*

import me.yokeyword.eventbusactivityscope.EventBusActivityScope

import net.lucode.hackware.magicindicator.MagicIndicator
import net.lucode.hackware.magicindicator.ViewPagerHelper
import net.lucode.hackware.magicindicator.buildins.commonnavigator.CommonNavigator
import net.lucode.hackware.magicindicator.buildins.commonnavigator.abs.CommonNavigatorAdapter
import net.lucode.hackware.magicindicator.buildins.commonnavigator.abs.IPagerIndicator
import net.lucode.hackware.magicindicator.buildins.commonnavigator.abs.IPagerTitleView
import net.lucode.hackware.magicindicator.buildins.commonnavigator.indicators.LinePagerIndicator
import net.lucode.hackware.magicindicator.buildins.commonnavigator.titles.ClipPagerTitleView

import org.greenrobot.eventbus.Subscribe

/**
 * Permission and location work share the single disposable slot, so at most one of them runs at a
 * time.
 */
class HomeFragment : CommonFragment() {
    /**
     * Created anew on each requestPermission call and read nowhere else.
     */
    private lateinit var rx: RxPermissions
    private var disposable: Disposable? = null
    /**
     * The list last handed to the banner; OnBannerClick indexes it by position, so it must be the
     * same list passed to setImages. While it is null, clicks find no banner and do nothing.
     */
    private var mBannerList: ArrayList<Banner>? = null
    /**
     * Index of the page shown, 0 for the first list and 1 for the second; the refresh and
     * load-more listeners route by it. onPageSelected and the two tab buttons in onClick keep it
     * in step.
     */
    private var mCurrentIndex = 0

    companion object {
        fun newInstance(): HomeFragment {
            return HomeFragment()
        }
    }

    override fun getRootViewLayoutId(): Int {
        return R.layout.fragment_home
    }

    override fun parseArguments(bundle: Bundle?) {
    }

    override fun initializedView(savedInstanceState: Bundle?) {
        // Each listener gets the page fragment for mCurrentIndex through the adapter's
        // instantiateItem and casts it to the list type at that position, so page 0 must be a
        // BarListFragment and page 1 a KTVListFragment or the cast throws. Any other index does
        // nothing, and the spinner stops only when the page posts its finish event.
        mSmartRefreshLayout.setOnRefreshListener {
            when (mCurrentIndex) {
                0 -> (viewpager.adapter?.instantiateItem(viewpager, 0) as BarListFragment).refresh()
                1 -> (viewpager.adapter?.instantiateItem(viewpager, 1) as KTVListFragment).refresh()
            }
        }
        mSmartRefreshLayout.setOnLoadMoreListener {
            when (mCurrentIndex) {
                0 -> (viewpager.adapter?.instantiateItem(viewpager, 0) as BarListFragment).loadMore()
                1 -> (viewpager.adapter?.instantiateItem(viewpager, 1) as KTVListFragment).loadMore()
            }
        }
        // These views send their clicks to onClick below, with the fragment as listener.
        tv_city.setOnClickListener(this)
        lyt_search.setOnClickListener(this)

        lyt_bar.setOnClickListener(this)
        lyt_ktv.setOnClickListener(this)
        // The banner is configured before any data exists; images are set only when getBannerData
        // succeeds.
        initBannerView()
        // The lateinit viewpager must be assigned here, before the indicator binds to it and
        // before any refresh listener can fire.
        viewpager = findViewById<ViewPager>(R.id.viewpager)
        val dataList = arrayOf("酒吧", "KTV")
        // The same two titles are repeated in initMagicIndicator; both arrays must keep the same
        // order and count for tabs to match pages.
        val fragmentAdapter = HomeFragmentAdapter(childFragmentManager, dataList)
        viewpager.adapter = fragmentAdapter
        viewpager.currentItem = 0
        // Only onPageSelected does work: it keeps mCurrentIndex right when the user swipes.
        viewpager.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageSelected(position: Int) {
                mCurrentIndex = position
            }

            override fun onPageScrollStateChanged(state: Int) {

            }

            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {

            }

        })
        mCurrentIndex = 0
        initMagicIndicator()

        // When permission is already granted, locating starts at once; otherwise the dialog runs
        // first and locating starts from its callback.
        if (!checkPermission()) {
            startLocation()
        } else {
            requestPermission()
        }
        // Paired with the unregister in onDestroyView, so each built view registers exactly once;
        // a second register without the unregister makes the bus throw.
        EventBusActivityScope.getDefault(_mActivity).register(this)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        EventBusActivityScope.getDefault(_mActivity).unregister(this)
    }

    override fun isStatusBarDarkFont(): Boolean {
        return true
    }

    override fun initializedData() {

    }

    override fun onClick(v: View?) {
        when (v!!.id) {
            R.id.lyt_search -> {
                // The search page gets whatever city the label shows, last written by
                // startLocation or a pick.
                jump2Page(SearchFragment.newInstance(tv_city.text.toString()), true)
            }
            R.id.lyt_bar -> {
                // The pager, the routing index and the indicator are set together, so they agree
                // even when the pager is already on that page and fires no page-change callback.
                viewpager.currentItem = 0
                mCurrentIndex = 0
                magicIndicator.onPageSelected(0)
            }
            R.id.lyt_ktv -> {
                viewpager.currentItem = 1
                mCurrentIndex = 1
                magicIndicator.onPageSelected(1)
            }
            R.id.tv_city -> {
                // Scoped to the host activity, so this is the same instance startLocation writes
                // to.
                val userViewModel = ViewModelProviders.of(hostActivity).get(UserViewModel::class.java)
                // Before startLocation has stored a location the picker opens without a located city.
                val locationInfo = userViewModel.getLocationInfoValue() ?: LocationInfo()
                CityPicker.from(_mActivity)
                    .enableAnimation(true)
                    .setLocatedCity(LocatedCity(locationInfo.city_location, locationInfo.province_location, locationInfo.cityCode))
                    .setOnPickListener(object : OnPickListener {

                        // A picked city replaces the label and is posted sticky, so it stays on
                        // the activity's bus for subscribers that register later.
                        override fun onPick(position: Int, data: City) {
                            hideSoftInput()
                            tv_city.text = data.name
                            EventBusActivityScope.getDefault(_mActivity).postSticky(EventRefreshData(data.name, true))
                        }

                        override fun onCancel() {

                        }

                        // Relocating takes the same permission branch as initializedView.
                        override fun onLocate() {
                            if (!checkPermission()) startLocation() else requestPermission()
                        }
                    })
                    .show()
            }
            else -> {

            }
        }
    }

    override fun onSupportVisible() {
        super.onSupportVisible()
        // Auto-play is paired with onSupportInvisible so the banner stops cycling while the page
        // is hidden.
        bannerPager?.startAutoPlay()
    }

    override fun onSupportInvisible() {
        super.onSupportInvisible()
        bannerPager?.stopAutoPlay()
    }

    override fun onLazyInitView(savedInstanceState: Bundle?) {
        super.onLazyInitView(savedInstanceState)
        // Banner data is fetched here, on the lazy first-visible setup, not in initializedData.
        getBannerData()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Releases the last stored disposable. requestPermission and startLocation dispose the
        // earlier one before they store theirs.
        if (disposable?.isDisposed == false) {
            disposable?.dispose()
        }
    }

    @Subscribe
    fun onFinishRefreshEvent(eventFinishRefresh: EventFinishRefresh) {
        // A list page can finish after this view is gone, so the layout is checked before it is
        // used.
        if (mSmartRefreshLayout != null) {
            mSmartRefreshLayout.finishRefresh()
        }
    }

    @Subscribe
    fun onFinishLoadMoreEvent(eventFinishLoadMore: EventFinishLoadMore) {
        if (mSmartRefreshLayout != null) {
            mSmartRefreshLayout.finishLoadMore()
        }
    }

    private fun checkPermission(): Boolean {
        var permissionGranted = false
        /**
         * 定位权限为必须权限，用户如果禁止，则每次进入都会申请
         */
        val permissions = arrayOf(
            Manifest.permission.ACCESS_COARSE_LOCATION
            , Manifest.permission.ACCESS_FINE_LOCATION
        )
        if (permissions.isNotEmpty()) {
            // Only the coarse permission is checked, and true means "not granted".
            permissionGranted = ContextCompat.checkSelfPermission(_mActivity, permissions[0]) == PackageManager.PERMISSION_DENIED
        }
        return permissionGranted
    }

    private fun requestPermission() {
        // The request or location still running is dropped, so one answer leads to one next step.
        disposable?.dispose()
        rx = RxPermissions(this)
        // requestEach emits once per requested permission. The first result that leads on drops
        // the other one.
        disposable = rx.requestEach(
            ACCESS_COARSE_LOCATION, ACCESS_FINE_LOCATION
        )
            .subscribe { permission ->
                when {
                    permission.granted -> {
                        startLocation()
                    }
                    // A denial shows a toast. While the system may still ask, it asks again;
                    // after a final denial it asks when the page is built again or the city
                    // picker relocates.
                    permission.shouldShowRequestPermissionRationale -> {
                        showToast(this, "请授予相关权限以便更好地为您提供服务")
                        // Calling requestPermission from its own callback disposes the current
                        // subscription and builds a fresh RxPermissions before asking again.
                        requestPermission()
                    }
                    else -> {
                        showToast(this, "请授予相关权限以便更好地为您提供服务")
                    }
                }
            }
    }

    private fun startLocation() {
        disposable?.dispose()
        // A one-shot request that allows cached results, prefers the latest fix, asks for address
        // fields so province and city are filled, turns Wi-Fi scanning off and uses a timeout of
        // 5000. It runs on the io scheduler and delivers on the main thread because the handler
        // writes to views. An error goes to the second consumer, which does nothing, so the label
        // and stored location keep their earlier values.
        disposable = RxLocation.newBuilder(_mActivity)
            .mode(AMapLocationClientOption.AMapLocationMode.Hight_Accuracy)
            .cache(true)
            .onceLocationLatest(true)
            .needAddress(true)
            .mockEnable(true)
            .wifiScan(false)
            .timeout(5000)
            .build()
            .locate()
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(Consumer {
                val latitude = it.latitude//获取纬度
                val longitude = it.longitude//获取经度
                //定位结果信息集合：
                val province = it.province
                val city = it.city
                val cityCode = it.cityCode
                // The picker also writes tv_city, so the label shows whichever came last.
                tv_city.text = city
                Log.e("定位数据", city + "-" + latitude + "-" + longitude)
                // The stored LocationInfo is what the city picker shows as its located city.
                ViewModelProviders.of(hostActivity).get(UserViewModel::class.java).setLocationInfo(LocationInfo().apply {
                    this.city_location = city
                    this.cityCode = cityCode
                    this.province_location = province
                    this.latitude = latitude
                    this.longitude = longitude
                })
                // No refresh is posted when the located city equals this fixed name; any other
                // city is posted sticky so the lists reload for it.
                if (!TextUtils.equals("成都市", city)) {
                    EventBusActivityScope.getDefault(_mActivity).postSticky(EventRefreshData(city, true))
                }
            }, Consumer {
            })
    }

    private fun initMagicIndicator() {
        val dataList = arrayOf("酒吧", "KTV")
        val mDataList: List<String> = Arrays.asList(*dataList)
        val mMagicIndicator = findViewById<MagicIndicator>(R.id.magicIndicator)
        val commonNavigator = CommonNavigator(_mActivity)
        // Adjust mode spreads the tabs over the full width.
        commonNavigator.isAdjustMode = true
        commonNavigator.adapter = object : CommonNavigatorAdapter() {
            override fun getCount(): Int {
                return mDataList.size
            }

            override fun getTitleView(context: Context, index: Int): IPagerTitleView {
                val clipPagerTitleView = ClipPagerTitleView(context)
                clipPagerTitleView.text = mDataList[index]
                clipPagerTitleView.textColor = Color.parseColor("#999999")
                clipPagerTitleView.clipColor = Color.parseColor("#7E6EF9")
                clipPagerTitleView.setOnClickListener(object : View.OnClickListener {
                    override fun onClick(view: View?) {
                        // Tapping a title only moves the pager; mCurrentIndex then follows through
                        // onPageSelected.
                        viewpager.setCurrentItem(index)
                    }
                })
                return clipPagerTitleView
            }

            override fun getIndicator(context: Context): IPagerIndicator {
                val indicator = LinePagerIndicator(context)
                indicator.setColors(Color.parseColor("#7E6EF9"))
                indicator.mode = LinePagerIndicator.MODE_WRAP_CONTENT
                // The indicator line is as tall as the small_navigator_height dimension and as
                // wide as its title.
                val dimension = context.resources.getDimension(R.dimen.small_navigator_height)
                indicator.lineHeight = dimension
                return indicator
            }
        }
        mMagicIndicator.navigator = commonNavigator
        // Binding forwards pager scrolls and selections to the indicator, so the clip colour and
        // the line follow swipes.
        ViewPagerHelper.bind(mMagicIndicator, viewpager)
        // Starts the indicator on the first tab to match currentItem 0.
        mMagicIndicator.onPageSelected(0)
    }

    private lateinit var viewpager: ViewPager
    private fun initBannerView() {
        bannerPager.setBannerAnimation(ForegroundToBackgroundTransformer::class.java)
        bannerPager.setImageLoader(object : ImageLoader(){
            override fun displayImage(context: Context?, path: Any, imageView: ImageView) {
                // Each banner item is a Banner, so path is cast and its img loaded. The bitmap is
                // sized to the banner's measured width and height and rounded by 20 pixels, the
                // same radius createImageView gives the RImageView. The default_banner image shows
                // while loading and on error.
                Glide.with(this@HomeFragment)
                    .asBitmap()
                    .load((path as Banner).img)
                    .apply(
                        RequestOptions.bitmapTransform(RoundedCorners(20))
                            .override(bannerPager.measuredWidth, bannerPager.measuredHeight)
                            .placeholder(R.mipmap.default_banner)
                            .error(R.mipmap.default_banner))
                    .into(imageView)
            }

            override fun createImageView(context: Context?): ImageView {
                val rImageView = RImageView(context)
                rImageView.helper.setCorner(20f, 20f, 20f, 20f)
                return rImageView
            }
        })
        bannerPager.setOnBannerListener(object : OnBannerListener{
            override fun OnBannerClick(position: Int) {
                // With no list, no banner at that position or an empty link, nothing happens;
                // otherwise the link string goes to the router as an action.
                val banner = mBannerList?.get(position)
                if(!TextUtils.isEmpty(banner?.link)){
                    SimpleRouter.navigation(hostActivity, RRequest.create().action(banner?.link!!))
                }
            }
        })
    }

    private fun getBannerData() {
        // The request is held through addDisposable rather than the disposable field, so
        // permission and location work never cancel it.
        addDisposable(DataManager.ins.banner()
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeWith(object : CustomResourceObserver<ApiResponse<ArrayList<Banner>>>(this@HomeFragment) {
                    override fun onSuccess(response: ApiResponse<ArrayList<Banner>>) {
                        // A failed response shows its message; a successful one with null data
                        // leaves the banner as it was.
                        if (response.isSuccessful) {
                            val data = response.data
                            if (data != null) {
                                mBannerList = data
                                // start is called after setImages so the banner shows the new
                                // list.
                                bannerPager.setImages(data)
                                bannerPager.start()
                            }
                        } else {
                            showToast(this@HomeFragment, response.message)
                        }
                    }

                    override fun onFailure(errorCode: Int, msg: String) {
                    }
                })
        )
    }
}
