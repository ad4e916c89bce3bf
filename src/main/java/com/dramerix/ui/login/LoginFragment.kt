/*
 * Shows the phone-and-password login screen and opens the register, forgotten-password and
 * code-login pages. onClick sends the three text links to jump2Page and the login button to login.
 * login checks the input, shows a loading dialog and calls DataManager.login on the main thread.
 * On success it stores the session in UserViewModel and tells the host MainActivity.
 */
package com.dramerix.ui.login

import android.os.Bundle
import android.view.View

import com.dalrerio.basic.net.CustomResourceObserver
import com.dalrerio.basic.ui.CommonFragment
import com.dalrerio.core.ext.isEmpty
import com.dalrerio.core.ext.showToast
import com.dalrerio.core.models.ApiResponse
import com.dramerix.R
import com.dramerix.data.DataManager
import com.dramerix.data.UserViewModel
import com.dramerix.data.model.UserDetails
import com.dramerix.ui.main.MainActivity

import io.reactivex.android.schedulers.AndroidSchedulers

import kotlinx.android.synthetic.main.fragment_login.*

class LoginFragment : CommonFragment() {

    companion object {
        fun newInstance(): LoginFragment = LoginFragment()
    }

    override fun getRootViewLayoutId(): Int = R.layout.fragment_login

    override fun initializedData() { }

    override fun parseArguments(extras: Bundle?) { }

    override fun initializedView(savedInstanceState: Bundle?) {
        btn_login.setOnClickListener(this)
        tv_forget_password.setOnClickListener(this)
        tv_register.setOnClickListener(this)
        tv_login_by_code.setOnClickListener(this)
    }

    override fun isStatusBarDarkFont(): Boolean = true

    override fun onClick(v: View?) {
        when (v!!.id) {
            R.id.tv_register -> jump2Page(RegisterFragment.newInstance())
            R.id.tv_forget_password -> jump2Page(ForgetPasswordFragment.newInstance())
            R.id.tv_login_by_code -> jump2Page(LoginByCodeFragment.newInstance())
            // Only the login button starts a network request; the other three ids just push a new
            // page.
            R.id.btn_login -> login()
        }
    }

    /**
     * 登录
     */
    private fun login() {

        // 先判断手机号是否正确
        if (edt_phone_number.isEmpty()) {
            showToast("手机号码不能为空")
            return
        }
        val mobile = edt_phone_number.text.toString()
        // Only the length is checked, with no format check like the one on the code-login send
        // path.
        if (mobile.length != 11) {
            showToast("请输入正确的手机号码")
            return
        }

        // 再判断密码输入是否正确
        if (edt_password.isEmpty()) {
            showToast("密码不能为空")
            return
        }
        val pwd = edt_password.text.toString().trim()
        // Passwords shorter than 6 characters after trimming are rejected, and exactly 6 is
        // accepted.
        if (pwd.length < 6) {
            showToast("密码长度大于6位")
            return
        }

        showLoadingDialog()

        addDisposable(DataManager.ins.login(mobile, pwd)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeWith(object : CustomResourceObserver<ApiResponse<UserDetails>>(this) {
                override fun onSuccess(t: ApiResponse<UserDetails>) {
                    if (t.isSuccessful) {
                        // If the response succeeds without data, no session is saved and no toast
                        // is shown.
                        t.data?.let {
                            UserViewModel.saveTokenInfo(it.token!!)
                            UserViewModel.saveUserDetails(t.data)
                            (activity as? MainActivity)?.onSignInSuccess()
                            showToast("登录成功")
                        }
                    } else {
                        showToast(t.message)
                    }
                }

                override fun onFailure(errorCode: Int, msg: String) { }
        }))
    }
}
