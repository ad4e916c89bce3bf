/*
 * Robolectric tests for the signed-in home tab: banners, the bar and KTV lists, the city picker
 * and location, pull to load more and refresh, search, the merchant coupon page, grabbing, and the
 * address tap. Helpers find views in the home's child pages, wait for a list to reach an exact
 * item count and scroll a row into view before using it. Location tests grant permissions and
 * prime a GPS fix and a geocoder answer for 重庆市. Without that, the home stays on 成都市. Server state
 * is read through blocking DataManager calls.
 */
package com.dramerix

import android.Manifest.permission.ACCESS_COARSE_LOCATION
import android.Manifest.permission.ACCESS_FINE_LOCATION
import android.content.Intent
import android.location.Address
import android.location.Location
import android.location.LocationManager
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.amap.api.location.AMapLocationClient
import com.chad.library.adapter.base.BaseQuickAdapter
import com.dalrerio.basic.ui.SimpleWebViewFragment
import com.dramerix.data.DataManager
import com.dramerix.data.event.EventRefreshData
import com.dramerix.data.model.MerchantCoupon
import com.dramerix.ui.home.BarListFragment
import com.dramerix.ui.home.HomeFragment
import com.dramerix.ui.home.KTVListFragment
import com.dramerix.ui.home.MerchantCouponListFragment
import com.dramerix.ui.home.SearchFragment
import com.dramerix.ui.main.MainActivity
import com.dramerix.ui.main.MainFragment
import java.util.Locale
import me.yokeyword.eventbusactivityscope.EventBusActivityScope
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class HomeTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * activity and home are set in start, so it must run before any helper that touches them.
     */
    private lateinit var activity: MainActivity
    private lateinit var home: HomeFragment

    private fun start() {
        activity = launchSignedIn()
        home = (activity.topFragment as MainFragment).findChildFragment(HomeFragment::class.java)!!
    }

    private fun <T : View> find(f: Fragment, id: Int): T = f.requireView().findViewById(id)
    /**
     * The first child fragment of that type under the home, whether or not it is the page in view.
     */
    private inline fun <reified T : Fragment> page(): T = home.childFragmentManager.fragments.filterIsInstance<T>().first()

    /** The fragment's list once it holds [n] items (header included), with frames drawn. */
    private fun rows(f: Fragment, n: Int): RecyclerView = find<RecyclerView>(f, R.id.mRecyclerView).also { r ->
        waitFor("$n rows") { idleFor(20); r.adapter!!.itemCount == n }
    }

    private fun row(r: RecyclerView, i: Int): View {
        r.scrollToPosition(i)
        // Scrolling alone doesn't bind the holder, so frames must run until the position has one.
        waitFor("row $i") { idleFor(20); r.findViewHolderForAdapterPosition(i) != null }
        return r.findViewHolderForAdapterPosition(i)!!.itemView
    }

    /** A finger drag on [v] from the banner's height, down (dir 1) or up (dir -1). */
    private fun pull(v: View, dir: Int) {
        val t = SystemClock.uptimeMillis()
        // Each pair is a MotionEvent action and an offset: DOWN at 0, MOVE to 20, MOVE to 400,
        // then UP at 400. With dir -1 the finger goes from y 60 up to -340, which loads more. With
        // dir 1 it goes down to 460, which refreshes.
        for ((action, dy) in listOf(0 to 0, 2 to 20, 2 to 400, 1 to 400))
            v.dispatchTouchEvent(MotionEvent.obtain(t, t, action, 100f, 60f + dir * dy, 0))
    }

    private fun showsChongqing() {
        waitFor("city") { find<TextView>(home, R.id.tv_city).text == "重庆市" }
        // For 重庆市 that is 4 bar and 3 KTV items, headers counted. The text wait then proves the
        // rows are 重庆市's, not leftovers of the same size.
        rows(page<BarListFragment>(), 4)
        rows(page<KTVListFragment>(), 3)
        waitFor("重庆 rows") {
            texts(page<BarListFragment>().requireView()).contains("山城夜色酒吧") &&
                texts(page<KTVListFragment>().requireView()).contains("K歌之王KTV")
        }
    }

    /** Picks [city] in the city picker; returns the picker's items. */
    private fun pick(city: String): List<String> {
        find<View>(home, R.id.tv_city).performClick()
        val picker = shadowOf(ShadowAlertDialog.getLatestAlertDialog())
        // Clicks the item whose text equals city. The whole list is returned, so callers can check
        // its first entry, which reports the location state.
        return picker.items.map { it.toString() }.also { picker.clickOnItem(it.indexOf(city)) }
    }

    private fun openMerchant(i: Int): MerchantCouponListFragment {
        start()
        row(rows(page<BarListFragment>(), 10), i).performClick()
        return activity.waitForTop()
    }

    @Test
    fun bannersShowAndLinkOpens() {
        start()
        val pager = find<ViewGroup>(home, R.id.bannerPager).getChildAt(0) as ViewPager
        waitFor("banners") { idleFor(20); pager.adapter?.count == 3 && pager.childCount > 0 }
        pager.getChildAt(0).performClick()
        // The first banner's link opens in the web fragment, resolved against the test server's
        // base URL.
        assertEquals(TestServer.server.baseUrl() + "pages/banner-1.html", activity.waitForTop<SimpleWebViewFragment>().url)
    }

    /** Location allowed, with a fix in 重庆市. */
    private fun allowLocationInChongqing() {
        shadowOf(app).grantPermissions(ACCESS_COARSE_LOCATION, ACCESS_FINE_LOCATION)
        val fix = Location("gps").apply { latitude = 29.56; longitude = 106.55; time = System.currentTimeMillis() }
        shadowOf(app.getSystemService(LocationManager::class.java)).setLastKnownLocation("gps", fix)
        val place = Address(Locale.CHINA).apply { locality = "重庆市"; adminArea = "重庆市" }
        // The address the geocoder returns supplies the city name the home page shows.
        shadowOf(AMapLocationClient.getGeocoder(app)).setFromLocation(listOf(place))
    }

    @Test
    fun locatedCityReloadsLists() {
        allowLocationInChongqing()
        start()
        showsChongqing()
        find<View>(home, R.id.tv_city).performClick()
        // With a fix, the picker's first item names the located city.
        assertEquals("当前定位：重庆市", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).items[0])
    }

    @Test
    fun pickedOrRelocatedCityReloadsLists() {
        start() // location not granted: no located city
        val bars = page<BarListFragment>()
        rows(bars, 10)
        // Without location, the first item offers to locate again, and picking 北京市 leaves the bar
        // list with only the empty view.
        assertEquals("定位失败，点击重新定位", pick("北京市")[0])
        waitFor("empty view") { texts(bars.requireView()) == listOf("暂无数据") }
        allowLocationInChongqing()
        // Tapping that entry after permission is granted locates 重庆市 and reloads both lists.
        pick("定位失败，点击重新定位")
        showsChongqing()
        assertFalse(texts(bars.requireView()).contains("暂无数据"))
    }

    /** Each list's answer for its former city is held back until the new city's rows show. */
    @Test
    fun lateAnswerForFormerCityIsDropped() {
        start()
        val (bars, ktvs) = page<BarListFragment>() to page<KTVListFragment>()
        rows(bars, 10)
        // The two 成都市 requests are made inside holdMainThreadAnswers. The test expects two entries
        // in held and runs them only after the 重庆市 rows show.
        val held = holdMainThreadAnswers {
            bars.getData(true, "成都市")
            ktvs.getData(true, "成都市")
        }
        EventBusActivityScope.getDefault(activity).postSticky(EventRefreshData("重庆市", true))
        rows(bars, 4)
        rows(ktvs, 3)
        waitFor("成都市 answers") { held.size == 2 }
        held.forEach { it.run() }
        // After the late answers run, the counts must still be 重庆市's 4 and 3.
        idleFor(100)
        assertEquals(4 to 3, rows(bars, 4).adapter!!.itemCount to rows(ktvs, 3).adapter!!.itemCount)
        assertTrue(texts(bars.requireView()).contains("山城夜色酒吧"))
    }

    /** A denial that may still be asked about asks once more; a final one only toasts. */
    @Test
    fun deniedLocationAsksAgainOnlyWhileAllowed() {
        start()
        val shadow = shadowOf(activity)
        val pm = shadowOf(app.packageManager)
        fun deny(rationale: Boolean): Int {
            listOf(ACCESS_COARSE_LOCATION, ACCESS_FINE_LOCATION).forEach { pm.setShouldShowRequestPermissionRationale(it, rationale) }
            val asked = shadow.lastRequestedPermission
            val toasts = ShadowToast.shownToastCount()
            // Builds the answer the system permission dialog would deliver, with -1 (denied) for
            // both permissions, and dispatches it to the activity.
            val answer = Intent().putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", asked.requestedPermissions)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", intArrayOf(-1, -1))
            shadow.internalCallDispatchActivityResult("@android:requestPermissions:", asked.requestCode, -1, answer)
            idleFor(100)
            assertEquals("请授予相关权限以便更好地为您提供服务", latestToast())
            // The count of toasts this one denial added.
            return ShadowToast.shownToastCount() - toasts
        }
        val first = shadow.lastRequestedPermission
        // A denial that may still be explained toasts once and asks again, so a new request object
        // is recorded.
        assertEquals(1, deny(true))
        val second = shadow.lastRequestedPermission
        assertNotSame(first, second)
        deny(false)
        // A final denial asks nothing more, and the city stays at the default 成都市.
        assertSame(second, shadow.lastRequestedPermission)
        assertEquals("成都市", find<TextView>(home, R.id.tv_city).text)
    }

    @Test
    fun loadMoreAppendsAndRefreshReloads() {
        start()
        val bars = page<BarListFragment>()
        rows(bars, 10)
        // Drags go to the refresh layout: 10 items grow to 12 on load more, fall back to 10 on
        // refresh, then grow again.
        val layout = find<View>(home, R.id.mSmartRefreshLayout)
        pull(layout, -1)
        rows(bars, 12)
        pull(layout, 1)
        rows(bars, 10)
        pull(layout, -1)
        rows(bars, 12)
    }

    @Test
    fun searchByKeywordAndEmptyKeyword() {
        start()
        find<View>(home, R.id.lyt_search).performClick()
        val search = activity.waitForTop<SearchFragment>()
        rows(search, 10) // empty keyword on open: every venue of the city, first page
        val keyword = find<EditText>(search, R.id.edt_content)
        // The keyword is padded with spaces, yet three bars are expected to match.
        keyword.setText(" 酒吧 ")
        find<View>(search, R.id.tv_search).performClick()
        val r = rows(search, 3)
        assertTrue(texts(r).containsAll(listOf("MUSE音乐酒吧", "空游无依酒吧", "TAG电音酒吧")))
        // An empty keyword brings back the first page of all venues.
        keyword.setText("")
        find<View>(search, R.id.tv_search).performClick()
        rows(search, 10)
    }

    @Test
    fun rowOpensMerchantPageWithAlbumAndCoupons() {
        val m = openMerchant(0)
        val r = rows(m, 4) // header + 3 coupons
        row(r, 1)
        assertTrue(texts(m.requireView()).containsAll(listOf("商家优惠券", "MUSE音乐酒吧", "四川省成都市锦江区人民南路三段17号",
            "营业时间：20:00-02:00", "电话：028-80001111", "代金券", "满200减50")))
        // The second list, the album, holds 3 items.
        assertEquals(3, find<RecyclerView>(m, R.id.mRecyclerView2).adapter!!.itemCount)
        row(r, 0).findViewById<View>(R.id.lyt_call).performClick()
        val dial = shadowOf(activity).nextStartedActivity
        // The call button starts ACTION_DIAL with the merchant's number as a tel URI.
        assertEquals(Intent.ACTION_DIAL to "tel:028-80001111", dial.action to dial.data.toString())
        // a coupon whose counts the server left out still binds
        @Suppress("UNCHECKED_CAST")
        (r.adapter as BaseQuickAdapter<MerchantCoupon, *>).addData(listOf(MerchantCoupon(9, "不限量", "代金券", null, null, 1)))
        // The added item lands at position 4, after the header and three coupons. It binds with
        // null counts and shows 不限量 in the money field.
        assertEquals("不限量", row(r, 4).findViewById<TextView>(R.id.tv_money).text)
        // Position 2 is a sold-out coupon: its sold-out mark shows and its status block is gone.
        val soldOut = row(r, 2)
        assertEquals("全场酒水9折", soldOut.findViewById<TextView>(R.id.tv_money).text)
        assertEquals(View.VISIBLE, soldOut.findViewById<View>(R.id.iv_none).visibility)
        assertEquals(View.GONE, soldOut.findViewById<View>(R.id.lyt_status).visibility)
    }

    @Test
    fun grabbingCouponTakesOneFromStock() {
        val m = openMerchant(1)
        val r = rows(m, 4)
        // Reads the coupon's server state before and after the grab. Row 1 is the first coupon
        // because row 0 is the header.
        val server = { DataManager.ins.merchantCoupon(2, 1, 10).blockingFirst().data!![0] }
        val before = server()
        row(r, 1).findViewById<View>(R.id.tv_use).performClick()
        waitForToast("领取成功")
        val after = server()
        assertEquals(before.stockAmount!! - 1, after.stockAmount)
        // Grabbing lowers stock by one and sets receivedType 2. The row must then show the new
        // stock and a disabled 已领取 button.
        assertEquals(2, after.receivedType)
        waitFor("row update") { idleFor(20); row(r, 1).findViewById<TextView>(R.id.tv_use).text == "已领取" }
        assertFalse(row(r, 1).findViewById<View>(R.id.tv_use).isEnabled)
        assertEquals("${after.stockAmount}张", row(r, 1).findViewById<TextView>(R.id.tv_count).text)
    }

    @Test
    fun addressTapWithoutMapAppToasts() {
        start()
        // With checkActivities on, starting an activity that nothing can handle fails, as when no
        // map app is installed. The address tap must then fall back to a toast.
        shadowOf(app).checkActivities(true)
        row(rows(page<BarListFragment>(), 10), 0).findViewById<View>(R.id.address).performClick()
        assertEquals("请安装百度地图后使用导航服务", latestToast())
    }
}
