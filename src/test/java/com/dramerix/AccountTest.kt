/*
 * Robolectric tests that drive the password login, SMS login, register, agreement and
 * reset-password screens through their views. Each test starts signed out via open, fills fields
 * with put and taps with tap, which waits for the expected toast. Results are checked through the
 * top fragment, the stored user and direct calls to the test server. The SMS test swaps RxJava's
 * computation scheduler for a TestScheduler, so the countdown only moves when the test advances
 * the clock.
 */
package com.dramerix

import android.view.ViewGroup
import android.webkit.WebView
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.dalrerio.basic.ui.SimpleWebViewFragment
import com.dramerix.data.DataManager
import com.dramerix.data.UserViewModel
import com.dramerix.ui.login.ForgetPasswordFragment
import com.dramerix.ui.login.LoginByCodeFragment
import com.dramerix.ui.login.LoginFragment
import com.dramerix.ui.login.RegisterFragment
import com.dramerix.ui.main.MainActivity
import com.dramerix.ui.main.MainFragment
import io.reactivex.plugins.RxJavaPlugins
import io.reactivex.schedulers.TestScheduler
import java.util.concurrent.TimeUnit.SECONDS
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The account screens against the replacement server. */
@RunWith(RobolectricTestRunner::class)
class AccountTest {

    /**
     * Without this reset, the TestScheduler installed by smsLoginWithCountdown would stay in
     * RxJava's global plugins for later tests.
     */
    @After
    fun resetRx() = RxJavaPlugins.reset()

    /**
     * Views are looked up in whichever fragment is on top at call time, so the same id resolves on
     * each screen in turn.
     */
    private fun MainActivity.v(id: Int): TextView = (topFragment as Fragment).requireView().findViewById(id)
    private fun MainActivity.put(id: Int, s: String?) = v(id).setText(s)
    private fun MainActivity.tap(id: Int, toast: String) = v(id).performClick().also { waitForToast(toast) }
    /**
     * The last SMS code the test server recorded for that number.
     */
    private fun code(mobile: String) = TestServer.server.lastSmsCode(mobile)
    /**
     * Logs in through the data layer, bypassing the UI. Code 0 means the server accepted the
     * password.
     */
    private fun canLogin(mobile: String, pwd: String) = DataManager.ins.login(mobile, pwd).blockingFirst().code == 0

    /** The signed-out app's login page, with [link] (unless 0) tapped. */
    private fun open(link: Int): MainActivity {
        UserViewModel.clear()
        val a = launch()
        a.waitForTop<LoginFragment>()
        if (link != 0) a.v(link).performClick()
        return a
    }

    @Test
    fun passwordLogin() {
        val mobile = signInNewUser()
        val a = open(0)
        a.put(R.id.edt_phone_number, mobile)
        a.put(R.id.edt_password, "12345")
        // A 5-character password is rejected by the page. The next attempt wraps a 7-character
        // password in spaces, and that value must still log in.
        a.tap(R.id.btn_login, "密码长度大于6位")
        a.put(R.id.edt_password, " secret1 ")
        a.tap(R.id.btn_login, "登录成功")
        a.waitForTop<MainFragment>()
        assertTrue(UserViewModel.isLogin())
        assertTrue(a.getSharedPreferences("user", 0).getString("userDetails", "")!!.contains(mobile))
    }

    @Test
    fun smsLoginWithCountdown() {
        val clock = TestScheduler()
        RxJavaPlugins.setComputationSchedulerHandler { clock }
        val mobile = signInNewUser()
        val a = open(R.id.tv_login_by_code)
        a.waitForTop<LoginByCodeFragment>()
        a.put(R.id.edt_phone_number, mobile)
        val button = a.v(R.id.tv_get_code)
        a.tap(R.id.tv_get_code, "验证码已发送")
        clock.advanceTimeBy(1, SECONDS)
        // One simulated second into the 60-second countdown, the label reads 59s and the button
        // stays disabled.
        waitFor("59s") { button.text == "59s" }
        assertFalse(button.isEnabled)
        // Enters a six-digit code that is sure to differ from the one the server sent.
        a.put(R.id.edt_code, if (code(mobile) == "000000") "111111" else "000000")
        a.tap(R.id.btn_login, "验证码错误")
        // Moving 60 more seconds (61 in all) must end the countdown, restoring the label and
        // re-enabling the button.
        clock.advanceTimeBy(60, SECONDS)
        waitFor("countdown end") { button.text == "获取验证码" && button.isEnabled }
        a.put(R.id.edt_code, code(mobile))
        a.tap(R.id.btn_login, "登录成功")
        a.waitForTop<MainFragment>()
        assertTrue(UserViewModel.isLogin())
        // After SMS login, the login page must be gone from the fragment stack.
        assertEquals(null, a.findFragment(LoginFragment::class.java))
    }

    @Test
    fun register() {
        val a = open(R.id.tv_register)
        a.waitForTop<RegisterFragment>()
        a.tap(R.id.tv_get_code, "手机号不能为空")
        // Builds an 11-digit number from 137 plus the last eight digits of nanoTime, zero-padded
        // (for example 13700012345), so reruns register a fresh number.
        val mobile = "137" + String.format("%08d", System.nanoTime() % 100000000)
        a.put(R.id.edt_phone_number, mobile)
        a.tap(R.id.tv_get_code, "验证码已发送")
        a.put(R.id.edt_code, code(mobile))
        a.put(R.id.edt_password, "secret2")
        a.tap(R.id.btn_register, "注册成功")
        a.waitForTop<LoginFragment>()
        assertTrue(canLogin(mobile, "secret2"))
    }

    @Test
    fun agreementOpensWebPage() {
        val a = open(R.id.tv_register)
        a.waitForTop<RegisterFragment>()
        a.v(R.id.tv_agreement).performClick()
        val page = a.waitForTop<SimpleWebViewFragment>().requireView() as ViewGroup
        // The web page is expected as the second child of the fragment's root view.
        assertEquals("http://app.example/agreement.html", shadowOf(page.getChildAt(1) as WebView).lastLoadedUrl)
    }

    @Test
    fun resetForgottenPassword() {
        val mobile = signInNewUser()
        val a = open(R.id.tv_forget_password)
        a.waitForTop<ForgetPasswordFragment>()
        a.put(R.id.edt_phone_number, "13000000000")
        // An unknown number gets a toast, and the get-code button must be enabled again before the
        // real number is tried.
        a.tap(R.id.tv_get_code, "该手机号未注册")
        waitFor("button enabled") { a.v(R.id.tv_get_code).isEnabled }
        a.put(R.id.edt_phone_number, mobile)
        a.tap(R.id.tv_get_code, "验证码已发送")
        a.put(R.id.edt_code, code(mobile))
        a.put(R.id.edt_password, "newpass")
        a.tap(R.id.btn_finish, "重置密码成功")
        a.waitForTop<LoginFragment>()
        assertTrue(canLogin(mobile, "newpass"))
    }
}
