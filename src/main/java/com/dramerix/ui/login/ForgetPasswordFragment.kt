/*
 * Screen for resetting a login password with a phone number and an SMS code. Taps on the get-code
 * view and the finish button go through onClick to getVerCode and resetLoginPassword. Each of
 * these reads its inputs straight from the inflated view, checks them, shows a loading dialog and
 * observes a DataManager request on the main thread. A successful code request starts a countdown
 * that keeps the get-code view disabled until the countdown ends. A successful reset pops the
 * fragment.
 */
package com.dramerix.ui.login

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

class ForgetPasswordFragment :CommonFragment()  {

    companion object {
        fun newInstance(): ForgetPasswordFragment {
            return ForgetPasswordFragment()
        }
    }

    override fun getRootViewLayoutId(): Int = R.layout.fragment_forget_password

    override fun parseArguments(extras: Bundle?) {
    }

    override fun initializedData() {

    }

    /**
     * Registers this fragment as the click listener for both action views, so onClick must handle
     * their ids; the back arrow pops directly without going through onClick.
     */
    override fun initializedView(savedInstanceState: Bundle?) {
        _view.findViewById<ImageView>(R.id.iv_backward).setOnClickListener {
            pop()
        }
        _view.findViewById<TextView>(R.id.tv_title).text = "忘记密码"

        _view.findViewById<TextView>(R.id.tv_get_code).setOnClickListener(this)
        _view.findViewById<SuperButton>(R.id.btn_finish).setOnClickListener(this)
    }

    override fun onClick(v: View?) {
        // v is asserted non-null; any id other than the two registered ones falls through the when
        // and is ignored.
        when (v!!.id) {
            R.id.tv_get_code -> getVerCode()
            R.id.btn_finish -> resetLoginPassword()
        }
    }

    private fun getVerCode() {
        if (_view.findViewById<EditText>(R.id.edt_phone_number).isEmpty()) {
            showToast("手机号不能为空")
            return
        }
        val phoneNumber = _view.findViewById<EditText>(R.id.edt_phone_number).text.toString()
        if (!RegexUtils.isMobileExact(phoneNumber)) {
            showToast("手机号码输入不正确，请更改")
            return
        }
        // The get-code view is disabled before the request so repeated taps cannot send several
        // codes. It is enabled again on a stream error, on an unsuccessful response, or when the
        // countdown ends.
        showLoadingDialog()
        val tvGetCode = _view.findViewById<TextView>(R.id.tv_get_code)
        tvGetCode.isEnabled = false
        addDisposable(DataManager.ins.smsSend(phoneNumber, "RESET_LOGIN_PASSWORD")
            .observeOn(AndroidSchedulers.mainThread())
            .doOnError {
                // The view lookup uses a safe call, so nothing is changed if no matching view is
                // found.
                _view.findViewById<TextView>(R.id.tv_get_code)?.isEnabled = true
            }
            .subscribeWith(object : CustomResourceObserver<ApiResponse<String>>(this) {
                override fun onSuccess(t: ApiResponse<String>) {
                    if (t.isSuccessful) {
                        // Only a successful response starts the 60-second countdown; the server
                        // message is toasted in both branches.
                        startCountDown(60, _view.findViewById(R.id.tv_get_code))
                    } else {
                        _view.findViewById<TextView>(R.id.tv_get_code)?.isEnabled = true
                    }
                    showToast(t.message)
                }

                override fun onFailure(errorCode: Int, msg: String) {

                }
            }))
    }


    /**
     * interval emits 0, 1, 2 and so on, once per second, starting immediately. map turns each
     * value n into time - n, and take(time + 1) stops after the zero tick. With time = 60 the view
     * shows 60s down to 0s over sixty seconds. The completion handler then restores the label, and
     * doFinally re-enables the view, which also happens on error or disposal.
     */
    private fun startCountDown(time: Long, tvGetCode: TextView) {
        addDisposable(
            Observable.interval(0, 1, TimeUnit.SECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .map { time - it }.take(time + 1)
                .doFinally { tvGetCode.isEnabled = true }
                .subscribe(
                    {
                        tvGetCode.text = "${it}s"
                    },
                    {
                        it.printStackTrace()
                    },
                    {
                        tvGetCode.text = "获取验证码"
                    }
                ))
    }

    /**
     * Checks run in this order and stop at the first failure with a toast. The phone must be
     * present and exactly 11 characters, checked without trimming. The code must be present and at
     * least 6 characters after trimming, and the password likewise.
     */
    private fun resetLoginPassword() {
        if (_view.findViewById<EditText>(R.id.edt_phone_number).isEmpty()) {
            showToast("手机号码不能为空")
            return
        }
        val phoneNumber = _view.findViewById<EditText>(R.id.edt_phone_number).text.toString()
        if (phoneNumber.length != 11) {
            showToast("请输入正确的手机号码")
            return
        }

        if (_view.findViewById<EditText>(R.id.edt_code).isEmpty()) {
            showToast("验证码不能为空")
            return
        }
        val smsCode = _view.findViewById<EditText>(R.id.edt_code).text.toString().trim()

        if (smsCode.length < 6) {
            showToast("验证码长度不合法")
            return
        }
        if (_view.findViewById<EditText>(R.id.edt_password).isEmpty()) {
            showToast("密码不能为空")
            return
        }

        val pwd = _view.findViewById<EditText>(R.id.edt_password).text.toString().trim()

        if (pwd.length < 6) {
            showToast("密码长度大于6位")
            return
        }

        showLoadingDialog()
        // Arguments are passed as phone, password, code. On success the fragment pops before the
        // toast is shown; otherwise the server message is toasted.
        addDisposable(
            DataManager.ins.resetLoginPassword(phoneNumber, pwd, smsCode)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeWith(object : CustomResourceObserver<ApiResponse<String>>(this) {
                    override fun onSuccess(t: ApiResponse<String>) {
                        if (t.isSuccessful) {
                            pop()
                            showToast("重置密码成功")
                        } else {
                            showToast(t.message)
                        }
                    }

                    override fun onFailure(errorCode: Int, msg: String) {
                    }
                })
        )
    }

    override fun isStatusBarDarkFont() = true

}
