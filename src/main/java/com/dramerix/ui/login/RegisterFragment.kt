/*
 * A registration screen that checks the phone number, SMS code and password typed into the
 * layout's fields before it requests a code or submits the registration. Taps on the code link,
 * the register button and the agreement link all reach onClick, which dispatches on the view id.
 * Both network calls deliver their results on the main thread and are passed to addDisposable. The
 * code link stays disabled while a request or countdown is running. It is enabled again on a
 * stream error, on an unsuccessful reply, or when the countdown ends.
 */
package com.dramerix.ui.login

import android.os.Bundle
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import com.dalrerio.basic.net.CustomResourceObserver
import com.dalrerio.basic.router.RRequest
import com.dalrerio.basic.router.SimpleRouter
import com.dalrerio.basic.ui.CommonFragment
import com.dalrerio.core.ext.isEmpty
import com.dalrerio.core.ext.showToast
import com.dalrerio.core.models.ApiResponse
import com.dalrerio.core.widgets.SuperButton
import com.dramerix.R
import com.dramerix.data.DataManager
import com.dramerix.utils.RegexUtils
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import java.util.concurrent.TimeUnit

class RegisterFragment : CommonFragment() {

    companion object {
        fun newInstance() = RegisterFragment()
    }

    override fun getRootViewLayoutId() = R.layout.fragment_register

    override fun isStatusBarDarkFont() = true

    override fun initializedData() {
    }

    override fun parseArguments(extras: Bundle?) {
    }

    override fun initializedView(savedInstanceState: Bundle?) {
        requireView().findViewById<ImageView>(R.id.iv_backward).setOnClickListener { pop() }
        requireView().findViewById<TextView>(R.id.tv_title).text = "注册"

        // These three views share this fragment as their listener, so each new clickable view also
        // needs a branch in onClick.
        requireView().findViewById<TextView>(R.id.tv_get_code).setOnClickListener(this)
        requireView().findViewById<SuperButton>(R.id.btn_register).setOnClickListener(this)
        requireView().findViewById<TextView>(R.id.tv_agreement).setOnClickListener(this)
    }

    override fun onClick(view: View?) {
        when (view!!.id) {
            R.id.tv_get_code -> {
                getVerCode()
            }
            R.id.btn_register -> userRegister()
            // The agreement page opens through the router, with the page URL as the request
            // action.
            R.id.tv_agreement ->
                SimpleRouter.navigation(
                    hostActivity,
                    RRequest.create().action("http://app.example/agreement.html")
                )
        }
    }

    private fun getVerCode() {
        // The empty check comes before the pattern check, so a blank field gets its own message
        // instead of the format error.
        if (requireView().findViewById<EditText>(R.id.edt_phone_number).isEmpty()) {
            showToast("手机号不能为空")
            return
        }
        val phoneNumber = requireView().findViewById<EditText>(R.id.edt_phone_number).text.toString()
        if (!RegexUtils.isMobileExact(phoneNumber)) {
            showToast("手机号码输入不正确，请更改")
            return
        }
        showLoadingDialog()
        // Disabling the link before the request stops repeated taps from sending more SMS requests
        // while one is still pending.
        requireView().findViewById<TextView>(R.id.tv_get_code).isEnabled = false
        addDisposable(DataManager.ins.smsSend(phoneNumber, "REGISTER")
            .observeOn(AndroidSchedulers.mainThread())
            .doOnError {
                // onFailure below does nothing, so this is the path that lets the user retry after
                // a stream error.
                requireView().findViewById<TextView>(R.id.tv_get_code)?.apply {
                    isEnabled = true
                }
            }
            .subscribeWith(object : CustomResourceObserver<ApiResponse<String>>(this) {
                override fun onFailure(errorCode: Int, msg: String) {}

                override fun onSuccess(t: ApiResponse<String>) {
                    // Only a successful reply starts the countdown, which keeps the link disabled
                    // for about 60 seconds. Any other reply enables it at once.
                    if (t.isSuccessful) {
                        startCountDown(60, requireView().findViewById(R.id.tv_get_code))
                    } else {
                        requireView().findViewById<TextView>(R.id.tv_get_code)?.apply {
                            isEnabled = true
                        }
                    }
                    // The server's message is shown whether or not the send succeeded.
                    showToast(t.message)
                }
            }))
    }

    // Counts down from time to 0 once per second, showing the remaining seconds on the view
    private fun startCountDown(time: Long, view: TextView) {
        // interval emits 0, 1, 2 and so on, with the first tick at once. With time = 60 the map
        // turns these into 60, 59 … 0, and take(61) stops after 0. On completion the prompt text
        // comes back. doFinally re-enables the view on completion, on error, or on disposal.
        addDisposable(
            Observable.interval(0, 1, TimeUnit.SECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .map { time - it }
                .take(time + 1)
                .doFinally { view.isEnabled = true }
                .subscribe({ view.text = "${it}s" }, { it.printStackTrace() }, { view.text = "获取验证码" })
        )
    }

    private fun userRegister() {
        if (requireView().findViewById<EditText>(R.id.edt_phone_number).isEmpty()) {
            showToast("手机号码不能为空")
            return
        }
        val phoneNumber = requireView().findViewById<EditText>(R.id.edt_phone_number).text.toString()
        // Only the length of exactly 11 characters is checked here, not the mobile-number pattern
        // that getVerCode uses.
        if (phoneNumber.length != 11) {
            showToast("请输入正确的手机号码")
            return
        }
        if (requireView().findViewById<EditText>(R.id.edt_code).isEmpty()) {
            showToast("验证码不能为空")
            return
        }
        // The code is trimmed before its length is checked, so surrounding spaces do not count. It
        // needs at least 6 characters, and no upper limit is applied.
        val verCode = requireView().findViewById<EditText>(R.id.edt_code).text.toString().trim()
        if (verCode.length < 6) {
            showToast("验证码长度不合法")
            return
        }
        if (requireView().findViewById<EditText>(R.id.edt_password).isEmpty()) {
            showToast("密码不能为空")
            return
        }
        // The password is trimmed in the same way, so spaces at either end are not sent or
        // counted.
        val password = requireView().findViewById<EditText>(R.id.edt_password).text.toString().trim()
        if (password.length < 6) {
            showToast("密码长度大于6位")
            return
        }
        showLoadingDialog()
        addDisposable(
            DataManager.ins.userRegister(phoneNumber, password, verCode)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeWith(object : CustomResourceObserver<ApiResponse<String>>(this) {
                    override fun onFailure(errorCode: Int, msg: String) {}

                    override fun onSuccess(t: ApiResponse<String>) {
                        if (t.isSuccessful) {
                            // On success the screen closes itself and then shows the confirmation
                            // toast.
                            pop()
                            showToast("注册成功")
                        } else {
                            showToast(t.message)
                        }
                    }
                })
        )
    }
}
