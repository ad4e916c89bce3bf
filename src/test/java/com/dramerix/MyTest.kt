/*
 * Exercises the my tab and the pages it opens through the UI of a launched MainActivity backed by
 * TestServer. These are the profile header, info editing, the seat reward, share for gift,
 * settings with the update check, change password and logout, plus the free and discount coupon
 * lists with their details. DataManager calls prepare server state before launch (grabbing
 * coupons, paying for VIP, setting the user). server.setUserCouponStatus changes a coupon while
 * its page is open, to check that pages follow the change. The file-level helpers read views by id
 * and decode the QR bitmap with ZXing. crashWatch turns exceptions on the main thread into test
 * failures in both classes.
 */
package com.dramerix

import android.Manifest.permission.WRITE_EXTERNAL_STORAGE
import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.Signature
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.dramerix.data.DataManager
import com.dramerix.data.UserViewModel
import com.dramerix.ui.login.LoginFragment
import com.dramerix.ui.main.MainActivity
import com.dramerix.ui.main.MainFragment
import com.dramerix.ui.my.*
import com.google.zxing.BinaryBitmap
import com.google.zxing.DecodeHintType
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader
import com.scwang.smartrefresh.layout.SmartRefreshLayout
import java.io.File
import java.net.URL
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowLog

/**
 * These are getters rather than stored values, so each use reads the current TestServer.server and
 * DataManager.ins.
 */
private val server get() = TestServer.server
private val dm get() = DataManager.ins

private fun View.t(id: Int) = findViewById<TextView>(id).text.toString()
private fun View.click(id: Int) = findViewById<View>(id).performClick()
private fun View.shown(id: Int) = findViewById<View>(id).visibility == View.VISIBLE
/**
 * Grabs coupon [id] for the signed-in user through the API; the assertion message carries the id,
 * so a non-zero code shows which grab failed.
 */
private fun grab(id: Int) = assertEquals("grab $id", 0, dm.getCoupon(id).blockingFirst().code)

/** The my tab's view, opened by its tab button. */
private fun my(a: MainActivity): View {
    a.findViewById<View>(R.id.tv_tab_my).performClick()
    // MyFragment is looked up as a child of MainFragment, so the cast throws unless the main
    // screen is on top.
    return (a.topFragment as MainFragment).findChildFragment(MyFragment::class.java).requireView()
}

/** The text of the QR code shown in iv_qrcode, or null before it is drawn. */
private fun View.qr(): String? {
    // Returns null until iv_qrcode holds a bitmap, which lets waitFor conditions retry until the
    // code is drawn.
    val b = (findViewById<ImageView>(R.id.iv_qrcode).drawable as? BitmapDrawable)?.bitmap ?: return null
    // The ARGB pixels are copied row by row with stride equal to the width. The PURE_BARCODE hint
    // tells the reader the image holds only the code; decode throws if no QR code is found.
    val px = IntArray(b.width * b.height).also { b.getPixels(it, 0, b.width, 0, 0, b.width, b.height) }
    val image = BinaryBitmap(HybridBinarizer(RGBLuminanceSource(b.width, b.height, px)))
    return QRCodeReader().decode(image, mapOf(DecodeHintType.PURE_BARCODE to true)).text
}

private fun dialog() = ShadowAlertDialog.getLatestAlertDialog()

/** Fails a test when the app throws on the main thread, which Robolectric only prints. */
private fun crashWatch() = object : ExternalResource() {
    var crash: Throwable? = null
    // Replaces the test thread's handler, where Robolectric runs main-thread work; if several
    // exceptions occur, only the last one is kept.
    override fun before() = Thread.currentThread().setUncaughtExceptionHandler { _, e -> crash = e }
    override fun after() {
        // The handler is cleared before any rethrow so it does not outlive this test; a recorded
        // crash becomes the test's failure.
        Thread.currentThread().uncaughtExceptionHandler = null
        crash?.let { throw AssertionError("the app crashed", it) }
    }
}

@RunWith(RobolectricTestRunner::class)
class MyTest {

    @get:Rule
    val crashes = crashWatch()

    /**
     * Signs in, opens settings from the my tab, and returns the activity together with the
     * settings view.
     */
    private fun settings(): Pair<MainActivity, View> {
        val a = launchSignedIn()
        my(a).click(R.id.tv_settings)
        return a to a.waitForTop<SettingsFragment>().requireView()
    }

    @Test
    fun myTabShowsProfileVipDaysAndLatestFreeCoupon() {
        // VIP is bought at price 0 through the API. The price is restored in finally so that a
        // failed purchase cannot leave later tests with the free price.
        server.setRule("VIP_ONE_MONTH_PRICE", "0")
        signInNewUser()
        try {
            assertEquals(0, dm.payVIP("ALIPAY").blockingFirst().code)
        } finally {
            server.setRule("VIP_ONE_MONTH_PRICE", "30")
        }
        dm.user("夜猫子", server.baseUrl() + "img/cat.png").blockingFirst()
        grab(505)
        // The end date is read back from the API rather than computed, so the expected validity
        // text uses the server's own value.
        val end = dm.userCoupon(2, 1, 10).blockingFirst().data!![0].endDate
        val v = my(launch())
        // The free-coupon card becoming visible is taken as the sign that all my-tab data has
        // arrived.
        waitFor("my data") { v.shown(R.id.lyt_my_free_coupon) }
        assertEquals(listOf("夜猫子", "剩余：30 天", "续费", "免单券", "Space Club", "免费畅饮啤酒一打", "有效期至：$end"),
            listOf(R.id.tv_name, R.id.tv_tip, R.id.tv_buy, R.id.tv_coupon_type, R.id.tv_merchant_name, R.id.tv_remark, R.id.tv_time).map { v.t(it) })
        val avatar = v.findViewById<ImageView>(R.id.iv_avatar)
        // The avatar counts as loaded once it is a bitmap that was not created from the default
        // avatar resource.
        waitFor("avatar") { avatar.drawable.let { it is BitmapDrawable && shadowOf(it).createdFromResId != R.mipmap.share_default_avatar } }
    }

    /** vipExpireDay is negative without membership, and without coupons the card stays hidden. */
    @Test
    fun myTabForNewUserOffersMembershipWithoutCouponCard() {
        val v = my(launchSignedIn())
        waitFor("offer") { v.t(R.id.tv_tip) == "超值月卡 一夏放送" }
        assertEquals("购买", v.t(R.id.tv_buy))
        assertFalse(v.shown(R.id.lyt_my_free_coupon))
    }

    @Test
    fun editSavesNicknameAndUploadedAvatar() {
        val a = launchSignedIn()
        val myView = my(a)
        myView.click(R.id.tv_edit)
        val v = a.waitForTop<EditInfoFragment>().requireView()
        val nick = v.findViewById<EditText>(R.id.edt_nickname)
        // The nickname field first fills with the server's default name, beginning with 用户; saving
        // before any avatar is chosen is refused with the avatar toast.
        waitFor("nickname") { nick.text.startsWith("用户") }
        v.click(R.id.tv_forward)
        waitForToast("请上传头像")
        v.click(R.id.iv_avatar)
        // The picked image is downloaded into the cache dir so that Uri.fromFile points at a real
        // file.
        val png = File(a.cacheDir, "pick.png").apply { writeBytes(URL(server.baseUrl() + "img/pick.png").readBytes()) }
        val pick = shadowOf(a).nextStartedActivityForResult
        assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.action)
        // Answers the ACTION_GET_CONTENT request as if a picker had returned that file.
        shadowOf(a).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(png)))
        nick.setText("")
        // Save is tapped on each poll until the empty-nickname toast appears; that toast, and not
        // the avatar one, shows the avatar check now passes.
        waitFor("upload") { v.click(R.id.tv_forward); latestToast() == "请填写昵称" }
        nick.setText("夜猫子")
        v.click(R.id.tv_forward)
        waitForToast("保存成功")
        a.waitForTop<MainFragment>()
        waitFor("new name") { myView.t(R.id.tv_name) == "夜猫子" }
        myView.click(R.id.tv_settings)
        a.waitForTop<SettingsFragment>()
        // Leaving for settings and coming back must not bring back the old name or the default
        // avatar; the 20 ms idle in each poll lets pending work run between checks.
        a.onBackPressed()
        val avatar = myView.findViewById<ImageView>(R.id.iv_avatar)
        waitFor("header after settings") { idleFor(20); myView.t(R.id.tv_name) == "夜猫子" &&
            avatar.drawable.let { it is BitmapDrawable && shadowOf(it).createdFromResId != R.mipmap.share_default_avatar } }
        val head = dm.userInfo().blockingFirst().data!!.headerImg!!
        // The saved header image must sit directly under the server's files/ path and be fetchable
        // with a non-empty body.
        assertEquals(server.baseUrl() + "files/", head.substringBeforeLast("/") + "/")
        assertTrue(URL(head).readBytes().isNotEmpty())
    }

    @Test
    fun seatRewardShowsStagesSeatsCountdownAndInviteShares() {
        signInNewUser()
        grab(504)
        // The grabbed coupon's id is needed for the share link in the QR code and for the team
        // lookup below.
        val id = dm.userCoupon(2, 1, 10).blockingFirst().data!![0].id!!
        val a = launch()
        val m = my(a)
        waitFor("coupon card") { m.shown(R.id.lyt_my_free_coupon) }
        m.click(R.id.lyt_reward)
        val v = a.waitForTop<SeatRewardFragment>().requireView()
        waitFor("team") { v.t(R.id.txt_count_view) == "暂未开始拼座～" }
        assertEquals(listOf("江畔Live House", "包含：卡座最低消费全免", "3", "4", "4", "1.第一阶段：拼座满4人可获得 果盘一份。"),
            listOf(R.id.tv_name, R.id.tv_remark, R.id.tv_one_count, R.id.tv_two_count, R.id.tv_three_count, R.id.tv_rules1).map { v.t(it) })
        val seats = v.findViewById<RecyclerView>(R.id.mRecyclerView1)
        // Four seat rows are expected, and the first is labelled as the initiator.
        assertEquals(4, seats.adapter!!.itemCount)
        assertEquals("发起人", texts(seats)[0])
        // The QR code holds the share page link, with the coupon id as its couponId parameter.
        assertEquals("http://share-host.example/share.html?couponId=$id", v.qr())
        shadowOf(a.application).grantPermissions(WRITE_EXTERNAL_STORAGE)
        v.click(R.id.tv_invite)
        shadowOf(dialog()).clickOnItem(0)
        // Without WeChat the invite shows a toast, yet the team is still opened on the server,
        // with status 1.
        waitForToast("您还没有安装微信客户端")
        waitFor("team opened") { dm.getTeamInfo(id).blockingFirst().data!!.status == 1 }
        v.findViewById<SmartRefreshLayout>(R.id.mSmartRefreshLayout).autoRefresh()
        // 23:59 with any seconds means the opened team shows just under 24 hours left after the
        // refresh.
        waitFor("countdown") { v.t(R.id.tv_count_view).matches(Regex("23:59:\\d\\d")) }
        assertEquals("距离拼座结束：", v.t(R.id.txt_count_view))
        // a refresh replaces the running countdown, and leaving stops it
        val refresh = v.findViewById<SmartRefreshLayout>(R.id.mSmartRefreshLayout)
        // SmartRefreshLayout.autoRefresh returns false while a refresh is still running. Polling
        // it until it returns true therefore waits for the first refresh to end and starts a
        // second one.
        assertTrue(refresh.autoRefresh())
        waitFor("second answer") { refresh.autoRefresh() }
        a.onBackPressed()
        a.waitForTop<MainFragment>()
        // Logs are cleared after leaving the page; an onNext log under tag TAG in the next 1.5 s
        // would mean a countdown is still running.
        ShadowLog.clear()
        val end = System.currentTimeMillis() + 1500
        waitFor("a while") { System.currentTimeMillis() > end }
        assertEquals(emptyList<String>(), ShadowLog.getLogsForTag("TAG").map { it.msg }.filter { it.startsWith("onNext") })
    }

    @Test
    fun shareForGiftSendsPosterToWechatAndReports() {
        val a = launchSignedIn()
        // WeChat as the SDK accepts it: the package with the signature the SDK checks for
        val sig = Class.forName("com.tencent.mm.opensdk.openapi.WXApiImplComm").getDeclaredField("WX_APP_SIGNATURE")
            .apply { isAccessible = true }.get(null) as String
        shadowOf(a.packageManager).installPackage(PackageInfo().apply {
            packageName = "com.tencent.mm"; signatures = arrayOf(Signature(sig))
        })
        shadowOf(a.application).grantPermissions(WRITE_EXTERNAL_STORAGE)
        my(a).click(R.id.tv_share_gift)
        a.waitForTop<ShareMemberFragment>().requireView().click(R.id.lyt_share_friends)
        // The share must start WeChat's own package.
        assertEquals("com.tencent.mm", shadowOf(a.application).nextStartedActivity.component!!.packageName)
        var n = 0
        // Each userShare call reports one more share, and its message names that share's ordinal.
        // After the app's share, the first poll is share 2 and must contain 第2次. Because ++n runs
        // on every poll, n+1 keeps pace with the extra shares the polls add.
        waitFor("share reported") { dm.userShare().blockingFirst().message!!.contains("第${++n + 1}次") }
    }

    @Test
    fun settingsShowVersionAndCheckForUpdate() {
        val (a, v) = settings()
        assertEquals("v1.0.0", v.t(R.id.tv_version))
        v.click(R.id.lyt_version_update)
        // The server's default latest version offers no update.
        waitForToast("暂无更新版本！")
        server.setLatestVersion("1.2.0")
        try {
            shadowOf(a.application).grantPermissions(WRITE_EXTERNAL_STORAGE)
            v.click(R.id.lyt_version_update)
            waitFor("update dialog") { dialog()?.isShowing == true }
            assertEquals("是否升级到新版本？", shadowOf(dialog()).title)
            assertTrue(shadowOf(dialog()).message.startsWith("新版本：1.2.0"))
            val optional = dialog()
            // The optional update dialog can be cancelled; confirming it starts a download that
            // ends in a 下载完成 toast.
            assertTrue(shadowOf(optional).isCancelable)
            optional.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
            waitFor("download") { latestToast()?.startsWith("下载完成：") == true }
            // With 1 as the second argument, the next check must produce a dialog that cannot be
            // cancelled.
            server.setLatestVersion("1.2.0", 1)
            v.click(R.id.lyt_version_update)
            // Comparing with optional makes sure the condition looks at the new dialog, not the
            // one still recorded from before.
            waitFor("forced update dialog") { dialog() !== optional && dialog().isShowing }
            assertFalse(shadowOf(dialog()).isCancelable)
        } finally {
            // Reset to "0" in finally so that later tests see no update.
            server.setLatestVersion("0")
        }
    }

    /** A new user's change-password page from settings, with the user's mobile filled in. */
    private fun changePassword(): Triple<MainActivity, View, String> {
        val mobile = signInNewUser()
        val a = launch()
        my(a).click(R.id.tv_settings)
        a.waitForTop<SettingsFragment>().requireView().click(R.id.tv_modify_password)
        val v = a.waitForTop<ChangePasswordFragment>().requireView()
        v.findViewById<EditText>(R.id.edt_phone_number).setText(mobile)
        return Triple(a, v, mobile)
    }

    @Test
    fun changePasswordBySmsCode() {
        val (a, v, mobile) = changePassword()
        v.click(R.id.tv_get_code)
        waitForToast("验证码已发送")
        v.findViewById<EditText>(R.id.edt_password).setText("secret2")
        val code = v.findViewById<EditText>(R.id.edt_code)
        // A wrong code must be refused first. The code the server last sent then succeeds, the
        // page returns to settings, and the new password logs in.
        code.setText("00000a")
        v.click(R.id.btn_finish)
        waitForToast("验证码错误")
        code.setText(server.lastSmsCode(mobile))
        v.click(R.id.btn_finish)
        waitForToast("重置密码成功")
        a.waitForTop<SettingsFragment>()
        assertEquals(0, dm.login(mobile, "secret2").blockingFirst().code)
    }

    /** The code's answer comes after the page is left; it must not reach the page. */
    @Test
    fun codeAnswerAfterLeavingChangePasswordIsDropped() {
        val (a, v) = changePassword()
        // Main-thread answers caused by the tap are held back and run by hand only after the page
        // is closed and the looper is idle; if delivering them throws, crashWatch fails the test.
        val held = holdMainThreadAnswers { v.click(R.id.tv_get_code) }
        waitFor("code answer") { held.isNotEmpty() }
        a.onBackPressed()
        a.waitForTop<SettingsFragment>()
        idleFor(100)
        held.forEach { it.run() }
    }

    @Test
    fun logoutAfterConfirmShowsLogin() {
        val (a, v) = settings()
        v.click(R.id.tv_logout)
        // Confirming the dialog logs out, shows the login page, and clears the login state.
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        a.waitForTop<LoginFragment>()
        assertFalse(UserViewModel.isLogin())
    }

    /** doOnError clears the user and navigates on the I/O thread; the navigation still lands. */
    @Test
    fun failedLogoutRequestStillShowsLogin() {
        val (a, v) = settings()
        v.click(R.id.tv_logout)
        // Points the API host at a local port where nothing answers, so the logout request fails;
        // the host is restored in finally for later tests.
        System.setProperty(com.dalrerio.core.app.Spirit.API_HOST_PROPERTY, "http://127.0.0.1:1/")
        try {
            dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
            a.waitForTop<LoginFragment>()
        } finally {
            System.setProperty(com.dalrerio.core.app.Spirit.API_HOST_PROPERTY, server.baseUrl())
        }
        assertFalse(UserViewModel.isLogin())
    }
}

@RunWith(RobolectricTestRunner::class)
class MyCouponTest {

    @get:Rule
    val crashes = crashWatch()

    /**
     * Both coupon list pages keep their rows in mRecyclerView.
     */
    private fun rows(v: View) = v.findViewById<RecyclerView>(R.id.mRecyclerView)

    @Test
    fun freeCouponDetailsFollowStatusAndBackMarksRowUsed() {
        signInNewUser()
        grab(503)
        val c = dm.userCoupon(2, 1, 10).blockingFirst().data!![0]
        val a = launch()
        my(a).click(R.id.tv_my_free_coupon)
        val list = rows(a.waitForTop<MyFreeCouponFragment>().requireView())
        waitFor("row") { list.childCount == 1 }
        // An unused free coupon row shows six texts, including the reward and call buttons.
        assertEquals(listOf("免单券", "纯K(春熙路店)", "中包间欢唱2小时", "有效期至：${c.endDate}", "拼座领奖励", "致电商家"), texts(list))
        list.getChildAt(0).performClick()
        val d = a.waitForTop<MyFreeCouponDetailsFragment>().requireView()
        waitFor("details") { d.t(R.id.tv_name) == "纯K(春熙路店)" && d.qr() != null }
        // The QR code holds the coupon's sign in a sameCity link.
        assertEquals("sameCity://coupon?code=${c.sign}", d.qr())
        assertEquals(false, d.shown(R.id.iv_used))
        // Setting status 2 on the server while the details page is open must bring up the used
        // stamp. Back on the list, the row's status image shows and its texts drop from six to
        // four, because the button texts are no longer counted.
        server.setUserCouponStatus(c.id!!, 2)
        waitFor("used stamp") { d.shown(R.id.iv_used) }
        d.click(R.id.iv_backward)
        a.waitForTop<MyFreeCouponFragment>()
        waitFor("row used") { texts(list).size == 4 && list.getChildAt(0).shown(R.id.iv_status) }
    }

    @Test
    fun expiredFreeCouponShowsExpiredStampsAndNoReward() {
        signInNewUser()
        grab(501)
        // Status 3 shows as expired. The row has its status image and no buttons, the details page
        // shows the large expired stamp, and the bottom menu is disabled.
        server.setUserCouponStatus(dm.userCoupon(2, 1, 10).blockingFirst().data!![0].id!!, 3)
        val a = launch()
        my(a).click(R.id.tv_my_free_coupon)
        val list = rows(a.waitForTop<MyFreeCouponFragment>().requireView())
        waitFor("row") { list.childCount == 1 }
        val row = list.getChildAt(0)
        assertEquals(true to false, row.shown(R.id.iv_status) to row.shown(R.id.lyt_btn))
        row.performClick()
        val d = a.waitForTop<MyFreeCouponDetailsFragment>().requireView()
        waitFor("expired stamp") { d.shown(R.id.iv_used) }
        assertEquals(R.mipmap.ic_expired_big, shadowOf(d.findViewById<ImageView>(R.id.iv_used).drawable).createdFromResId)
        assertFalse(d.findViewById<View>(R.id.bottom_menu).isEnabled)
    }

    @Test
    fun discountCouponsShowStatusQrAndDetailsFollowStatus() {
        signInNewUser()
        grab(101)
        grab(104)
        // The first two discount coupons are destructured; the second is set to status 3.
        val (c, old) = dm.userCoupon(1, 1, 10).blockingFirst().data!!
        server.setUserCouponStatus(old.id!!, 3)
        val a = launch()
        my(a).click(R.id.tv_my_discount_coupon)
        val list = rows(a.waitForTop<MyDiscountCouponFragment>().requireView())
        waitFor("rows") { list.childCount == 2 }
        // The expired second row has no use button, so the two rows give five texts rather than
        // six.
        assertEquals(listOf("代金券", "满300减50", "立即使用", "代金券", "满200减50"), texts(list))
        assertTrue(list.getChildAt(1).shown(R.id.iv_expired))
        list.getChildAt(0).click(R.id.tv_use)
        // tv_use opens a dialog asking the user to show the QR code to the merchant; it is
        // dismissed before the row is opened.
        assertEquals("出示二维码给商家核销", shadowOf(dialog()).title)
        dialog().dismiss()
        list.getChildAt(0).performClick()
        val d = a.waitForTop<MyDiscountCouponDetailsFragment>().requireView()
        waitFor("details") { d.t(R.id.tv_use_type) == "适用类别：散台 吧台" && d.qr() != null }
        assertEquals("sameCity://coupon?code=${c.sign}", d.qr())
        server.setUserCouponStatus(c.id!!, 2)
        waitFor("used stamp") { d.shown(R.id.iv_used) }
        a.onBackPressed()
        a.waitForTop<MyDiscountCouponFragment>()
        // Only the first row is compared: after status 2, its button text changes to 已使用.
        waitFor("row used") { texts(list).take(3) == listOf("代金券", "满300减50", "已使用") }
        // The page's status poll must stop with the page.
        val closed = System.currentTimeMillis()
        // The 2.5 s wait gives any poll still tied to the closed page time to fire; if it throws,
        // crashWatch fails the test.
        waitFor("polls after close") { System.currentTimeMillis() - closed > 2500 }
    }
}
