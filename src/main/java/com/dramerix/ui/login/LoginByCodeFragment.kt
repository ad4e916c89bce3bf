/*
 * Lets a user sign in with a phone number and an SMS verification code. Clicks on the get-code
 * view and the login button go through onClick to getVerCode or smsLogin. Each of these checks the
 * input, shows a loading dialog and subscribes to a DataManager request on the main thread,
 * handing the subscription to addDisposable. getVerCode keeps the get-code view disabled until a
 * request fails or the countdown in startCountDown ends. A successful login stores the token and
 * user details in UserViewModel before moving to MainFragment.
 */
package com.dramerix.ui.login

import android.os.Bundle
import android.view.View
import android.widget.TextView

import com.dalrerio.basic.net.CustomResourceObserver
import com.dalrerio.basic.ui.CommonFragment
import com.dalrerio.core.ext.isEmpty
import com.dalrerio.core.ext.showToast
import com.dalrerio.core.models.ApiResponse
import com.dramerix.R
import com.dramerix.data.DataManager
import com.dramerix.data.UserViewModel
import com.dramerix.data.model.UserDetails
import com.dramerix.ui.main.MainFragment
import com.dramerix.utils.RegexUtils

import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers

import java.util.concurrent.TimeUnit

import kotlinx.android.synthetic.main.fragment_login_by_code.*

class LoginByCodeFragment : CommonFragment() {

    companion object {
        fun newInstance(): LoginByCodeFragment = LoginByCodeFragment()
    }

    override fun getRootViewLayoutId(): Int = R.layout.fragment_login_by_code

    override fun initializedData() {}

    override fun parseArguments(extras: Bundle?) {}

    override fun initializedView(savedInstanceState: Bundle?) {
        iv_backward.setOnClickListener { pop() }
        tv_title.text = "验证码登录"
        tv_get_code.setOnClickListener(this)
        btn_login.setOnClickListener(this)
    }

    override fun isStatusBarDarkFont(): Boolean = true

    // Dispatches on the clicked view's id; the title and back views use their own listeners, so
    // only the two views registered with this fragment reach here.
    override fun onClick(v: View?) {
        when (v!!.id) {
            R.id.btn_login -> {
                smsLogin()
            }
            R.id.tv_get_code -> {
                getVerCode()
            }
        }
    }

    private fun getVerCode() {
        // 先判断手机号是否正确
        if (edt_phone_number.isEmpty()) {
            showToast("手机号不能为空")
            return
        }
        val mobile = edt_phone_number.text.toString()
        // Unlike smsLogin, which checks only the length, this path validates the number's format
        // with RegexUtils.
        if (!RegexUtils.isMobileExact(mobile)) {
            showToast("手机号码输入不正确，请更改")
            return
        }

        showLoadingDialog()
        // The view is captured before the request starts, so the countdown later updates this same
        // view.
        val tvSendCode = tv_get_code
        // Disabling the view blocks repeat send requests while one is in flight; each path below
        // that does not start the countdown re-enables it.
        tvSendCode.isEnabled = false
        addDisposable(DataManager.ins.smsSend(mobile, "SMS_LOGIN")
            .observeOn(AndroidSchedulers.mainThread())
            .doOnError { tv_get_code?.isEnabled = true }
            .subscribeWith(object : CustomResourceObserver<ApiResponse<String>>(this) {

                override fun onFailure(errorCode: Int, msg: String) { }

                override fun onSuccess(t: ApiResponse<String>) {
                    if (t.isSuccessful) {
                        // 倒计时
                        startCountDown(60, tvSendCode)
                    } else {
                        tv_get_code?.isEnabled = true
                    }
                    // The server message is shown whether or not the send succeeded.
                    showToast(t.message)
                }
            }))
    }

    /**
     * 开始倒计时
     */
    private fun startCountDown(time: Long, tvSendCode: TextView) {
        // interval(0, 1s) emits 0, 1, 2, … with the first value at once; with time = 60, map turns
        // these into 60, 59, …, 0, and take(61) stops after 0. Completion restores the label, and
        // doFinally re-enables the view on completion, error or disposal.
        addDisposable(
            Observable.interval(0, 1, TimeUnit.SECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .map { time - it }
                .take(time + 1)
                .doFinally { tvSendCode.isEnabled = true }
                .subscribe(
                    { s -> tvSendCode.text = s.toString() + "s" },
                    { it.printStackTrace() },
                    { tvSendCode.text = "获取验证码" }
                )
        )
    }

    /**
     * 验证码登录
     */
    private fun smsLogin() {

        // 先判断手机号是否正确
        if (edt_phone_number.isEmpty()) {
            showToast("手机号码不能为空")
            return
        }
        val mobile = edt_phone_number.text.toString()
        // Only the length is checked here, so any 11-character input passes to the server.
        if (mobile.length != 11) {
            showToast("请输入正确的手机号码")
            return
        }

        // 再判断验证码是否正确
        if (edt_code.isEmpty()) {
            showToast("验证码不能为空")
            return
        }
        val verCode = edt_code.text.toString().trim()
        // Codes shorter than 6 characters are rejected, while longer ones are sent as typed after
        // trimming.
        if (verCode.length < 6) {
            showToast("验证码长度不合法")
            return
        }

        showLoadingDialog()

        addDisposable(
            DataManager.ins.smsLogin(mobile, verCode)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeWith(object : CustomResourceObserver<ApiResponse<UserDetails>>(this) {
                    override fun onSuccess(t: ApiResponse<UserDetails>) {
                        if (t.isSuccessful) {
                            // If the response succeeds but carries no data, nothing happens and no
                            // toast is shown.
                            t.data?.let {
                                UserViewModel.saveTokenInfo(it.token!!)
                                UserViewModel.saveUserDetails(t.data)
                                // Starts MainFragment and pops back to LoginFragment, with true
                                // asking to include LoginFragment in the pop.
                                startWithPopTo(MainFragment.newInstance(), LoginFragment::class.java, true)
                                showToast("登录成功")
                            }
                        } else {
                            showToast(t.message)
                        }
                    }

                    override fun onFailure(errorCode: Int, msg: String) { }
                })
        )
    }
}
