/*
 * Resets the login password through an SMS verification code: the user enters a phone number,
 * requests a code, then submits the number, the code and a new password. Clicks reach onClick,
 * which runs either getVerCode or resetLoginPassword. getVerCode checks the number, asks the
 * server to send a "RESET_LOGIN_PASSWORD" code and, on success, starts a 60-second countdown on
 * the get-code label. resetLoginPassword checks all three fields and closes the screen once the
 * server accepts the reset. Every subscription is handed to addDisposable, and results are
 * observed on the main thread before any view is touched.
 */
package com.dramerix.ui.my

import android.os.Bundle
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import com.dalrerio.basic.net.CustomResourceObserver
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

class ChangePasswordFragment : CommonFragment() {

    companion object {
        fun newInstance() = ChangePasswordFragment()
    }

    override fun parseArguments(extras: Bundle?) {
        return
    }

    override fun getRootViewLayoutId(): Int {
        return R.layout.fragment_change_password
    }

    override fun initializedView(savedInstanceState: Bundle?) {
        requireView().findViewById<ImageView>(R.id.iv_backward).setOnClickListener {
            pop()
        }

        requireView().findViewById<TextView>(R.id.tv_title).text = "修改密码"
        // Both the get-code label and the finish button send their clicks to this fragment's
        // onClick.
        requireView().findViewById<TextView>(R.id.tv_get_code).setOnClickListener(this)
        requireView().findViewById<SuperButton>(R.id.btn_finish).setOnClickListener(this)
    }

    override fun onClick(v: View?) {
        when (v!!.id) {
            R.id.tv_get_code -> getVerCode()
            R.id.btn_finish -> resetLoginPassword()
        }
    }

    private fun getVerCode() {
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

        val tvGetCode = requireView().findViewById<TextView>(R.id.tv_get_code)
        // The label is disabled before the request so that repeated taps cannot start more
        // requests; the error hook and a rejected response turn it back on, while a successful
        // response leaves it off until the countdown ends.
        tvGetCode.isEnabled = false
        addDisposable(DataManager.ins.smsSend(phoneNumber, "RESET_LOGIN_PASSWORD")
                .observeOn(AndroidSchedulers.mainThread())
                .doOnError {
                    requireView().findViewById<TextView>(R.id.tv_get_code)?.let {
                        it.isEnabled = true
                    }
                }
                .subscribeWith(object : CustomResourceObserver<ApiResponse<String>>(this) {
                    override fun onSuccess(response: ApiResponse<String>) {
                        if (response.isSuccessful) {
                            // The countdown starts at 60 seconds and takes over re-enabling the
                            // label.
                            startCountDown(60, requireView().findViewById(R.id.tv_get_code))
                        } else {
                            requireView().findViewById<TextView>(R.id.tv_get_code)?.let {
                                it.isEnabled = true
                            }
                        }
                        // The server's message is shown whether or not the request succeeded.
                        showToast(response.message)
                    }

                    // Failures get no extra handling here; the label is re-enabled by the
                    // doOnError step above.
                    override fun onFailure(errorCode: Int, msg: String) = Unit
                }))
    }

    /**
     * interval emits 0, 1, 2 and so on, the first at once and then one per second; map turns each
     * into time minus tick. With time 60 the label reads 60s, 59s and on down to 0s, and take(61)
     * completes the stream right after 0s. doFinally re-enables the label on completion, on error
     * and on disposal.
     */
    private fun startCountDown(time: Long, view: TextView) {
        addDisposable(
                Observable.interval(0L, 1L, TimeUnit.SECONDS)
                        .observeOn(AndroidSchedulers.mainThread())
                        .map { time - it }
                        .take(time + 1)
                        .doFinally {
                            view.isEnabled = true
                        }
                        .subscribe(
                                { t ->
                                    view.text = "${t}s"
                                },
                                { t -> t.printStackTrace() }
                                ,
                                {
                                    // Runs once the last value has been shown, putting the
                                    // original label text back.
                                    view.text = "获取验证码"
                                }
                        )
        )


    }

    override fun initializedData() {
        return
    }

    private fun resetLoginPassword() {
        if (requireView().findViewById<EditText>(R.id.edt_phone_number).isEmpty()) {
            showToast("手机号码不能为空")
            return
        }

        val phoneNumber = requireView().findViewById<EditText>(R.id.edt_phone_number).text.toString()
        // Only the length is checked here; getVerCode uses RegexUtils.isMobileExact instead, so
        // any 11-character input passes.
        if (phoneNumber.length != 11) {
            showToast("请输入正确的手机号码")
            return
        }

        if (requireView().findViewById<EditText>(R.id.edt_code).isEmpty()) {
            showToast("验证码不能为空")
            return
        }

        val verCode = requireView().findViewById<EditText>(R.id.edt_code).text.toString().trim()
        // The trimmed code must have at least 6 characters; longer codes are accepted.
        if (verCode.length < 6) {
            showToast("验证码长度不合法")
            return
        }

        if (requireView().findViewById<EditText>(R.id.edt_password).isEmpty()) {
            showToast("密码不能为空")
            return
        }

        val password = requireView().findViewById<EditText>(R.id.edt_password).text.toString().trim()
        // The same minimum applies after trimming, so "12345" is rejected and "123456" is
        // accepted.
        if (password.length < 6) {
            showToast("密码长度大于6位")
            return
        }

        showLoadingDialog()

        addDisposable(
                DataManager.ins.resetLoginPassword(phoneNumber, password, verCode)
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribeWith(object : CustomResourceObserver<ApiResponse<String>>(this) {
                            override fun onSuccess(response: ApiResponse<String>) {
                                if (response.isSuccessful) {
                                    // The fragment is popped before the success toast is shown.
                                    pop()
                                    showToast("重置密码成功")
                                } else {
                                    showToast(response.message)
                                }
                            }

                            override fun onFailure(errorCode: Int, msg: String) = Unit
                        })
        )
    }

    override fun isStatusBarDarkFont(): Boolean {
        return true
    }
}
