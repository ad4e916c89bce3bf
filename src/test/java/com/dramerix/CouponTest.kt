/*
 * Robolectric tests, on a 1200dp-tall screen, for the coupon tab's free-coupon hall, grabbing from
 * a row, and the free and discount coupon detail pages. The hall is a CouponFragment with one tab
 * and one FreeCouponListFragment page per session. Tests find rows by their visible text, then
 * check tab labels, stock counts, button states and toasts. They post sticky EventRefreshData
 * events to switch city. Server-side effects are confirmed through blocking DataManager calls.
 */
package com.dramerix

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.dramerix.data.DataManager
import com.dramerix.data.event.EventRefreshData
import com.dramerix.ui.coupon.CouponFragment
import com.dramerix.ui.coupon.FreeCouponListFragment
import com.dramerix.ui.home.MerchantCouponListFragment
import com.dramerix.ui.main.MainActivity
import com.dramerix.ui.main.MainFragment
import com.dramerix.ui.my.DiscountCouponDetailsFragment
import com.dramerix.ui.my.FreeCouponDetailsFragment
import com.google.android.material.tabs.TabLayout
import me.yokeyword.eventbusactivityscope.EventBusActivityScope
import me.yokeyword.fragmentation.SupportFragment
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The free-coupon hall (coupon tab), grabbing, and the free and discount coupon details. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h1200dp")
class CouponTest {

    private fun View.find(text: String): View? = when {
        // Views that are not VISIBLE are skipped along with their subtrees, so text in a hidden
        // row or empty view never matches.
        visibility != View.VISIBLE -> null
        this is TextView && this.text.toString() == text -> this
        this is ViewGroup -> (0 until childCount).firstNotNullOfOrNull { getChildAt(it).find(text) }
        else -> null
    }

    /** The shown list row (RecyclerView item) holding [text]. */
    private fun View.row(text: String): View? {
        var v = find(text) ?: return null
        // Climbs from the matched text to the RecyclerView's direct child. Outside a RecyclerView
        // the cast throws once the climb leaves the views, which the runCatching in click and hall
        // absorbs.
        while (v.parent !is RecyclerView) v = v.parent as View
        // The holder's current adapter position is resolved back to an item view, so only a row
        // bound at a live position is returned.
        return (v.parent as RecyclerView).findContainingViewHolder(v)?.let { h ->
            (v.parent as RecyclerView).findViewHolderForAdapterPosition(h.adapterPosition)?.itemView
        }
    }

    private fun CouponFragment.page(index: Int): View = childFragmentManager.fragments
        .first { it is FreeCouponListFragment && !it.isRemoving && it.requireArguments().getInt("index") == index }.requireView()

    private fun click(what: String, view: () -> View?) {
        // Waits until the lookup stops throwing and finds a view, then looks it up afresh and
        // clicks it.
        waitFor(what) { runCatching { view() }.getOrNull() != null }
        view()!!.performClick()
    }

    private fun View.text(id: Int) = findViewById<TextView>(id).text.toString()

    private fun SupportFragment.button(): TextView = requireView().findViewById(R.id.tv_get_it)

    /** Signs in and opens the coupon tab; waits until its running session lists [name]. */
    private fun hall(name: String = "纯K(春熙路店)"): Pair<MainActivity, CouponFragment> {
        val a = launchSignedIn()
        val main = a.topFragment as MainFragment
        main.requireView().findViewById<View>(R.id.tv_tab_coupon).performClick()
        val c = main.childFragmentManager.fragments.filterIsInstance<CouponFragment>().single()
        // The default name is a row expected on page 0, the first session, for 成都市.
        waitFor("hall row $name") { runCatching { c.page(0).row(name) }.getOrNull() != null }
        return a to c
    }

    @Test
    fun hallShowsSessionsOfTheCityAndReloadsForNewCity() {
        val (a, c) = hall()
        val tabs = c.requireView().findViewById<TabLayout>(R.id.tabLayout)
        val tabTexts = { (0 until tabs.tabCount).map { texts(tabs.getTabAt(it)!!.customView!!) } }
        // Each tab's custom view holds a session time and its state. Only the 10:00 session is
        // running, and the tabs share the width in fixed mode.
        assertEquals(listOf(listOf("10:00", "抢券中"), listOf("14:00", "即将开始"), listOf("20:00", "即将开始")), tabTexts())
        assertEquals(TabLayout.MODE_FIXED, tabs.tabMode)
        waitFor("rows of every session") {
            c.page(0).row("MUSE音乐酒吧") != null && c.page(1).row("小酒馆(玉林店)") != null && c.page(2).row("Monkey Club") != null
        }

        // A sticky event for 重庆市 must rebuild all three pages with that city's venues and drop the
        // 成都市 rows.
        EventBusActivityScope.getDefault(a).postSticky(EventRefreshData("重庆市", true))
        waitFor("重庆市 sessions") {
            c.page(0).row("江畔Live House") != null && c.page(0).row("MUSE音乐酒吧") == null &&
                c.page(1).row("十八梯小酒馆") != null && c.page(2).row("K歌之王KTV") != null
        }
        assertEquals(listOf("10:00", "14:00", "20:00"), tabTexts().map { it[0] })

        EventBusActivityScope.getDefault(a).postSticky(EventRefreshData("北京市", true))
        // A city with no sessions shows the empty view and removes every tab. Switching back must
        // bring the three tabs back.
        waitFor("empty hall") { c.requireView().find("暂无数据") != null }
        assertEquals(0, tabs.tabCount)
        EventBusActivityScope.getDefault(a).postSticky(EventRefreshData("成都市", true))
        waitFor("成都市 again") { tabs.tabCount == 3 && c.page(0).row("MUSE音乐酒吧") != null }
    }

    @Test
    fun cityChosenJustBeforeOpeningTheTabGivesOneTabPerSession() {
        val a = launchSignedIn()
        val main = a.topFragment as MainFragment
        EventBusActivityScope.getDefault(a).postSticky(EventRefreshData("重庆市", true))
        main.requireView().findViewById<View>(R.id.tv_tab_coupon).performClick()
        val c = main.childFragmentManager.fragments.filterIsInstance<CouponFragment>().single()
        // No single condition marks the end of two overlapping loads, so the test waits a fixed
        // 1.5 seconds. It then requires exactly three tabs with the three session times, with no
        // tabs doubled.
        val end = System.currentTimeMillis() + 1500
        waitFor("both loads") { System.currentTimeMillis() > end }
        val tabs = c.requireView().findViewById<TabLayout>(R.id.tabLayout)
        assertEquals(listOf("10:00", "14:00", "20:00"), (0 until tabs.tabCount).map { texts(tabs.getTabAt(it)!!.customView!!)[0] })
    }

    @Test
    fun grabOnRunningSessionTakesStockAndMarksRow() {
        val (a, c) = hall()
        val row = { c.page(0).row("纯K(春熙路店)") }
        // Stock is read from the count label, so 5张 becomes 5. It must drop by one after the grab.
        val stock = row()!!.text(R.id.tv_count).removeSuffix("张").toInt()
        waitFor("upcoming row") { c.page(1).row("小酒馆(玉林店)") != null }
        // Rows of a session not yet running hide the grab button but keep its space.
        assertEquals(View.INVISIBLE, c.page(1).row("小酒馆(玉林店)")!!.findViewById<View>(R.id.tv_use).visibility)
        row()!!.findViewById<View>(R.id.tv_use).performClick()
        waitFor("row marked") { row()?.text(R.id.tv_use) == "已领取" }
        assertEquals(false to "${stock - 1}张", row()!!.findViewById<View>(R.id.tv_use).isEnabled to row()!!.text(R.id.tv_count))
        // The server must also agree: coupon 503 in the running session has receivedType 2 and one
        // less in stock.
        val held = DataManager.ins.freeCouponHall("成都市").blockingFirst().data!!.grabbings!!.couponInfos.first { it.id == 503 }
        assertEquals(2 to stock - 1, held.receivedType to held.stockAmount)
        click("row") { row() }
        val d = a.waitForTop<FreeCouponDetailsFragment>()
        waitFor("taken") { d.button().text == "已领取" }
        assertEquals(false, d.button().isEnabled)
    }

    @Test
    fun freeCouponDetailsFollowBeginAndClaimPopsBack() {
        val (a, c) = hall()
        click("upcoming row") { c.page(1).row("小酒馆(玉林店)") }
        var d = a.waitForTop<FreeCouponDetailsFragment>()
        waitFor("details") { d.requireView().text(R.id.tv_name) == "小酒馆(玉林店)" }
        // A session that hasn't started shows 暂未开始 with claiming disabled.
        assertEquals("暂未开始" to false, d.button().text.toString() to d.button().isEnabled)
        d.requireView().findViewById<View>(R.id.iv_backward).performClick()
        a.waitForTop<MainFragment>()

        click("running row") { c.page(0).row("纯K(春熙路店)") }
        d = a.waitForTop()
        waitFor("details") { d.requireView().text(R.id.tv_name) == "纯K(春熙路店)" }
        val v = d.requireView()
        assertEquals(listOf("免单券", "中包间欢唱2小时", "使用时间：12:00-02:00", "立即领取"),
            listOf(v.text(R.id.tv_coupon_type), v.text(R.id.tv_remark), v.text(R.id.tv_use_time), d.button().text.toString()))
        d.button().performClick()
        // Claiming from the details page pops back to the main screen, and the success toast is
        // checked there.
        a.waitForTop<MainFragment>()
        waitForToast("领取成功")
    }

    @Test
    fun merchantCouponOpensDiscountDetailsAndClaims() {
        val a = launchSignedIn()
        // The bar list is on the home tab, so the row is searched in the whole window.
        click("bar row") { a.window.decorView.row("MUSE音乐酒吧") }
        val list = a.waitForTop<MerchantCouponListFragment>()
        click("coupon row") { list.requireView().row("满200减50") }
        val d = a.waitForTop<DiscountCouponDetailsFragment>()
        waitFor("details") { d.requireView().text(R.id.tv_remark) == "满200减50" }
        assertEquals("适用类别：卡座 散台", d.requireView().text(R.id.tv_use_type))
        assertEquals("立即领取" to true, d.button().text.toString() to d.button().isEnabled)
        d.button().performClick()
        a.waitForTop<MerchantCouponListFragment>()
        waitForToast("领取成功")
    }

    @Test
    fun soldOutCouponCannotBeClaimed() {
        val (a, c) = hall("空游无依酒吧")
        val row = c.page(0).row("空游无依酒吧")!!
        // A sold-out row shows the sold-out mark and hides the status block. Tapping grab still
        // answers with a toast, and the details page keeps its button disabled.
        assertEquals(listOf(View.VISIBLE, View.GONE), listOf(R.id.iv_none, R.id.lyt_status).map { row.findViewById<View>(it).visibility })
        row.findViewById<View>(R.id.tv_use).performClick()
        waitForToast("已经抢光啦！")
        row.performClick()
        val d = a.waitForTop<FreeCouponDetailsFragment>()
        waitFor("sold out") { d.button().text == "已经抢光啦！" }
        assertEquals(false, d.button().isEnabled)
    }
}
