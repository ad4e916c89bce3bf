/*
 * Settings screen that routes taps on its rows to a password change, an app update check or a
 * logout. initializedView registers this fragment as the click listener, and onClick dispatches by
 * view id. Logout calls DataManager.ins.userLogout and, on either a successful response or a
 * request error, clears UserViewModel and calls startWithPopTo to open LoginFragment, targeting
 * MainFragment. The update check builds an UpdateAppManager, turns the server JSON into an
 * UpdateAppBean in parseJson, and asks for storage permission before showing the library's dialog.
 * The permission subscription is kept in disposable and released in onDestroy.
 */
package com.dramerix.ui.my

import android.Manifest
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.dalrerio.basic.net.CustomResourceObserver
import com.dalrerio.basic.ui.CommonFragment
import com.dalrerio.core.ext.showToast
import com.dalrerio.core.models.ApiResponse
import com.dramerix.R
import com.dramerix.data.DataManager
import com.dramerix.data.UserViewModel
import com.dramerix.data.model.CheckUpdate
import com.dramerix.ui.login.LoginFragment
import com.dramerix.ui.main.MainFragment
import com.dramerix.utils.OkGoUpdateHttpUtil
import com.dramerix.utils.PackageUtil
import com.google.gson.Gson
import com.lxj.xpopup.XPopup
import com.ruffian.library.widget.RTextView
import com.tbruyelle.rxpermissions2.RxPermissions
import com.vector.update_app.UpdateAppBean
import com.vector.update_app.UpdateAppManager
import com.dalrerio.core.app.Spirit
import com.vector.update_app.UpdateCallback
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import org.json.JSONException

class SettingsFragment : CommonFragment() {

    companion object {
        fun newInstance(): SettingsFragment {
            return SettingsFragment()
        }
    }

    override fun getRootViewLayoutId(): Int = R.layout.fragment_settings

    override fun isStatusBarDarkFont(): Boolean {
        return true
    }

    override fun parseArguments(bundle: Bundle?) {
    }

    /**
     * rx is only assigned inside hasNewApp. disposable holds that permission subscription, which
     * is tracked apart from the addDisposable requests so that onDestroy can release it.
     */
    private lateinit var rx: RxPermissions
    private var disposable: Disposable? = null
    /**
     * The back arrow pops this fragment, and the rows all go through this fragment's onClick,
     * which picks the action by view id.
     */
    override fun initializedView(savedInstanceState: Bundle?) {
        requireView().findViewById<ImageView>(R.id.iv_backward).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                pop()
            }
        })
        requireView().findViewById<TextView>(R.id.tv_title).text = "设置"
        requireView().findViewById<TextView>(R.id.tv_modify_password).setOnClickListener(this)
        requireView().findViewById<TextView>(R.id.tv_rule_description).setOnClickListener(this)
        requireView().findViewById<LinearLayout>(R.id.lyt_version_update).setOnClickListener(this)
        requireView().findViewById<RTextView>(R.id.tv_logout).setOnClickListener(this)
    }

    override fun initializedData() {
        // Prefixes the installed version name with "v", so a version name of 1.2.0 is shown as
        // v1.2.0.
        requireView().findViewById<TextView>(R.id.tv_version).text =
            String.format("v%s", PackageUtil.getAppVersionName(_mActivity))
    }

    override fun onClick(v: View?) {
        when (v!!.id) {
            R.id.tv_modify_password -> jump2Page(ChangePasswordFragment.newInstance())
            R.id.lyt_version_update -> {
                updateVersion()
            }
            R.id.tv_logout -> {
                // userLogout only runs after the user confirms the dialog; dismissing it leaves
                // the session untouched.
                XPopup.Builder(context).asConfirm("提示", "您确定退出登录吗？") {
                    userLogout()
                }.show()
            }
            else -> {
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Disposing stops the permission callback from calling showDialogFragment or showToast
        // after the fragment is gone.
        disposable?.let {
            if (!it.isDisposed) {
                it.dispose()
            }
        }
    }

    private fun userLogout() {
        showLoadingDialog()
        addDisposable(
            DataManager.ins.userLogout()
                .doOnError {
                    UserViewModel.clear()
                    startWithPopTo(LoginFragment.newInstance(), MainFragment::class.java, true)
                }
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeWith(object : CustomResourceObserver<ApiResponse<String>>(this@SettingsFragment) {
                    override fun onSuccess(t: ApiResponse<String>) {
                        // When the server answers but reports failure, only its message is shown
                        // and the local session is kept.
                        if (t.isSuccessful) {
                            UserViewModel.clear()
                            startWithPopTo(LoginFragment.newInstance(), MainFragment::class.java, true)
                        } else {
                            showToast(t.message)
                        }
                    }

                    override fun onFailure(errorCode: Int, msg: String) {
                    }

                })
        )
    }

    private fun updateVersion() {
        // Sends a GET request, because setPost is false, through OkGoUpdateHttpUtil. The URL is
        // Spirit.apiHost followed by the path with the current version appended, so version 1.2.0
        // produces app/version/1/1/v1.2.0.
        UpdateAppManager.Builder()
            .setActivity(_mActivity)
            .setHttpManager(OkGoUpdateHttpUtil())
            .setUpdateUrl("${Spirit.apiHost}app/version/1/1/v${PackageUtil.getAppVersionName(_mActivity)}")
            .handleException { e -> e.printStackTrace() }
            .setPost(false)
            .setUpdateDialogFragmentListener { }
            .build()
            .checkNewApp(object : UpdateCallback() {

                override fun parseJson(json: String): UpdateAppBean? {

                    // A bean is always returned. Only forceStatus 1 or 2 sets update to "Yes". A
                    // null body, null data, status 0 or any other status returns the bean with its
                    // defaults.
                    val updateAppBean = UpdateAppBean()
                    try {
                        val checkUpdate = Gson().fromJson(json, CheckUpdate::class.java)
                        if (checkUpdate != null) {
                            val data = checkUpdate.data
                            if (data != null) {
                                // The two update branches differ only in setConstraint, which is
                                // true for status 1 and false for status 2.
                                when (data.forceStatus) {
                                    1 -> {
                                        // 强制更新
                                        updateAppBean
                                            .setUpdate("Yes")
                                            .setNewVersion(data.versionName)
                                            .setApkFileUrl(data.path)
                                            .setUpdateDefDialogTitle(
                                                String.format("是否升级到新版本？", this@SettingsFragment.getString(R.string.app_name))
                                            )
                                            .setUpdateLog(data.remark)
                                            .setConstraint(true)
                                    }
                                    2 -> {
                                        // 非强制更新
                                        updateAppBean
                                            .setUpdate("Yes")
                                            .setNewVersion(data.versionName)
                                            .setApkFileUrl(data.path)
                                            .setUpdateDefDialogTitle(
                                                String.format("是否升级到新版本？", this@SettingsFragment.getString(R.string.app_name))
                                            )
                                            .setUpdateLog(data.remark)
                                            .setConstraint(false)
                                    }
                                    0 -> {
                                    }
                                    else -> {
                                    }
                                }
                            }
                        }
                    } catch (e: JSONException) {
                        e.printStackTrace()
                    }
                    return updateAppBean
                }

                override fun hasNewApp(updateApp: UpdateAppBean?, updateAppManager: UpdateAppManager) {
                    // Permission is requested through the host activity. Each check replaces the
                    // previous disposable reference.
                    rx = RxPermissions(_mActivity)
                    disposable = rx.requestEach(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                        .subscribe {
                            if (it.granted) {
                                // The update dialog appears only after storage permission is
                                // granted. A denial, with or without a rationale, shows the same
                                // toast.
                                updateAppManager.showDialogFragment()
                            } else if (it.shouldShowRequestPermissionRationale) {
                                showToast("请授予存储权限才能使用应用更新服务")
                            } else {
                                showToast("请授予存储权限才能使用应用更新服务")
                            }
                        }
                }

                override fun noNewApp(error: String?) {
                    // The error text passed in is not shown; the user always sees the same fixed
                    // message.
                    showToast("暂无更新版本！")
                }

                override fun onBefore() {
                }

                override fun onAfter() {
                }

            })
    }
}
