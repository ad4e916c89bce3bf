/*
 * Drives the membership-card screens against TestServer, reached from the my tab. The tests cover
 * the buy page's rules and price, a zero-price purchase that skips the payment dialog, the install
 * toasts when no payment client is present, the WeChat and Alipay order paths, and the details and
 * renewal pages of an existing card. The price comes from the server rule VIP_ONE_MONTH_PRICE, and
 * resetPrice puts it back to "30" after each test. The helpers build on each other: openCard, then
 * buyScreen, then pay. pay captures System.out because the payment outcomes are checked only
 * through what the app prints.
 */
package com.dramerix

import android.content.pm.PackageInfo
import android.widget.TextView
import com.dramerix.data.DataManager
import com.dramerix.ui.main.MainActivity
import com.dramerix.ui.main.MainFragment
import com.dramerix.ui.my.MembershipCardDetailsFragment
import com.dramerix.ui.my.MembershipCardFragment
import com.dramerix.ui.my.ReMembershipCardFragment
import java.io.ByteArrayOutputStream
import java.io.PrintStream
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

@RunWith(RobolectricTestRunner::class)
class MembershipTest {

    /**
     * Rules set on this server outlast a single test, which is why resetPrice runs after each one.
     */
    private val server = TestServer.server

    @After
    fun resetPrice() = server.setRule("VIP_ONE_MONTH_PRICE", "30")

    /**
     * Adds a bare package with no signature to Robolectric's package manager, so the app can find
     * that client installed.
     */
    private fun install(pkg: String) = shadowOf(RuntimeEnvironment.getApplication().packageManager)
        .installPackage(PackageInfo().apply { packageName = pkg })

    /** Signed in, on the my tab, taps the member card once its data is in. */
    private fun openCard(a: MainActivity = launchSignedIn()): MainActivity {
        a.findViewById<TextView>(R.id.tv_tab_my).performClick()
        val tip = a.findViewById<TextView>(R.id.tv_tip)
        // A non-null tag on tv_tip is taken as the sign that the my-tab data has loaded; only then
        // is tv_buy tapped, so the tap acts on the real membership state.
        waitFor("my data") { tip.tag != null }
        a.findViewById<TextView>(R.id.tv_buy).performClick()
        return a
    }

    private fun buyScreen(): MembershipCardFragment {
        val card = openCard().waitForTop<MembershipCardFragment>()
        // Every test built on this starts from the server's price of "30" as shown on the page.
        waitFor("price") { card.requireView().findViewById<TextView>(R.id.tv_price).text == "30" }
        return card
    }

    /** Taps buy, picks [item] in the PaymentView, returns what the app printed until [printed]. */
    private fun pay(item: Int, printed: String): String {
        val out = ByteArrayOutputStream()
        val old = System.out
        // Autoflush is on so each println reaches the buffer before the waitFor condition reads
        // it.
        System.setOut(PrintStream(out, true))
        try {
            buyScreen().requireView().findViewById<TextView>(R.id.tv_buy).performClick()
            // The count is taken after the buy tap but before a payment item is chosen, so the +1
            // check below counts only the order placed by that choice.
            val orders = server.orderCount()
            shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item)
            waitFor("pay answer") { out.toString().contains(printed) }
            assertEquals(orders + 1, server.orderCount())
            // An order is placed but no payment completes, so vipExpireDay stays -1, the value a
            // user without membership has.
            assertEquals(-1, DataManager.ins.userIndex().blockingFirst().data!!.vipExpireDay)
        } finally {
            // Restored in finally so that a failed wait or assertion does not leave later output
            // going into this buffer.
            System.setOut(old)
        }
        return out.toString()
    }

    @Test
    fun buyScreenShowsRulesAndPrice() {
        val v = buyScreen().requireView()
        assertEquals("30元", v.findViewById<TextView>(R.id.tv_price_show).text.toString())
        assertTrue(v.findViewById<TextView>(R.id.tv_remark).text.startsWith("1. 会员月卡自购买之日起30天内有效。"))
    }

    @Test
    fun zeroPriceBuysWithoutDialog() {
        // At price 0 the buy tap grants membership directly: it shows a success toast, opens no
        // dialog, creates no server order, returns to MainFragment, and the my tab shows 30 days
        // left.
        server.setRule("VIP_ONE_MONTH_PRICE", "0")
        val a = openCard()
        val card = a.waitForTop<MembershipCardFragment>()
        val price = card.requireView().findViewById<TextView>(R.id.tv_price)
        waitFor("price") { price.text == "0" }
        val orders = server.orderCount()
        card.requireView().findViewById<TextView>(R.id.tv_buy).performClick()
        waitForToast("购买成功")
        assertNull(ShadowAlertDialog.getLatestAlertDialog())
        assertEquals(orders, server.orderCount())
        a.waitForTop<MainFragment>()
        waitFor("member days") { a.findViewById<TextView>(R.id.tv_tip).text == "剩余：30 天" }
    }

    @Test
    fun missingClientToastsInstall() {
        // Nothing is installed, so item 0 (WeChat) and item 1 (Alipay) each end in an install
        // toast. The 500 ms idle gives any late order request time to reach the server before the
        // count is compared.
        val buy = buyScreen().requireView().findViewById<TextView>(R.id.tv_buy)
        val orders = server.orderCount()
        buy.performClick()
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0)
        waitForToast("请先安装微信客户端")
        buy.performClick()
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1)
        waitForToast("请先安装支付宝客户端")
        idleFor(500)
        assertEquals(orders, server.orderCount())
    }

    @Test
    fun wechatOrderReachesSdkCheck() {
        install("com.tencent.mm")
        // The package carries no WeChat signature: the SDK's check fails and the listener hears it.
        assertTrue(pay(0, "************onFailed").contains("************onFailed请检查是否安装微信"))
    }

    @Test
    fun alipayOrderAnswersUnpaid() {
        // With the Alipay package present, an order is placed and the app prints the cancel
        // callback; pay then checks that the order was counted and that membership stays off.
        install("com.eg.android.AlipayGphone")
        pay(1, "************onCancel")
    }

    @Test
    fun cardDetailsShowExpiryAndLeadToRenewal() {
        // Membership is bought through the API at price 0. The price is then reset so that the
        // renewal page shows 30元. With membership, tapping the card opens the details page instead
        // of the buy page.
        server.setRule("VIP_ONE_MONTH_PRICE", "0")
        signInNewUser()
        assertEquals(0, DataManager.ins.payVIP("ALIPAY").blockingFirst().code)
        resetPrice()
        val a = openCard(launch())
        val v = a.waitForTop<MembershipCardDetailsFragment>().requireView()
        val last = v.findViewById<TextView>(R.id.tv_last)
        waitFor("card") { last.text == "30" }
        // The expected expiry is today plus 30 days in ISO form, which matches a one-month card
        // bought during this test; the buy time only has to begin with today's date.
        val expiry = java.time.LocalDate.now().plusDays(30).toString()
        assertEquals("有效期至：$expiry", v.findViewById<TextView>(R.id.tv_validity_period).text.toString())
        assertTrue(v.findViewById<TextView>(R.id.tv_buy_time).text.startsWith(java.time.LocalDate.now().toString()))
        v.findViewById<TextView>(R.id.tv_rebuy).performClick()
        val renew = a.waitForTop<ReMembershipCardFragment>().requireView()
        waitFor("renewal price") { texts(renew).contains("30元") }
    }
}
