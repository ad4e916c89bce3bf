/*
 * Share screen with two rows that send a bundled poster image to WeChat, one through
 * shareImageToWechatFriends and one through shareImageToWechat. Each tap requests storage
 * permission through RxPermissions bound to this fragment. On grant it decodes
 * R.mipmap.share_poster, passes the bitmap to ShareUtil and then reports the share with
 * DataManager.ins.userShare. The latest permission subscription is stored in disposable and
 * released in onDestroyView, while the report request is registered through addDisposable.
 */
package com.dramerix.ui.my

import android.Manifest
import android.graphics.BitmapFactory
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import com.dalrerio.basic.net.CustomResourceObserver
import com.dalrerio.basic.ui.CommonFragment
import com.dalrerio.core.ext.showToast
import com.dalrerio.core.models.ApiResponse
import com.dramerix.R
import com.dramerix.data.DataManager
import com.dramerix.utils.ShareUtil
import com.ruffian.library.widget.RRelativeLayout
import com.tbruyelle.rxpermissions2.RxPermissions
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable

class ShareMemberFragment : CommonFragment() {

    /**
     * Holds only the most recent permission subscription. A second tap overwrites the reference,
     * so onDestroyView disposes only the last one.
     */
    private var disposable: Disposable? = null
    private lateinit var rx: RxPermissions
    companion object {
        fun newInstance(): ShareMemberFragment {
            return ShareMemberFragment()
        }
    }

    override fun parseArguments(bundle: Bundle?) {
    }

    override fun getRootViewLayoutId(): Int = R.layout.fragment_share_member

    override fun isStatusBarDarkFont(): Boolean {
        return true
    }

    /**
     * Both share rows use this fragment's onClick, which tells them apart by view id.
     */
    override fun initializedView(savedInstanceState: Bundle?) {
        requireView().findViewById<ImageView>(R.id.iv_backward).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                pop()
            }
        })
        requireView().findViewById<RRelativeLayout>(R.id.lyt_share_friends).setOnClickListener(this)
        requireView().findViewById<RRelativeLayout>(R.id.lyt_share_circle).setOnClickListener(this)
    }

    override fun initializedData() {
    }

    override fun onClick(v: View?) {
        when (v!!.id) {
            R.id.lyt_share_circle -> {
                // Scoped to the fragment itself, whereas SettingsFragment builds its RxPermissions
                // from the activity.
                rx = RxPermissions(this)
                disposable = rx.requestEach(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    .subscribe {
                        if (it.granted) {
                            // The poster is decoded again from resources on every granted tap and
                            // passed straight to ShareUtil.
                            ShareUtil.shareImageToWechat(
                                BitmapFactory.decodeResource(
                                    _mActivity.resources,
                                    R.mipmap.share_poster
                                ),
                                _mActivity
                            )
                            // The share is reported right after the image is handed to ShareUtil,
                            // without waiting for any result from WeChat.
                            shareGetGift()
                        } else if (it.shouldShowRequestPermissionRationale) {
                            showToast("请授予存储权限才能使用")
                        } else {
                            showToast("请授予存储权限才能使用")
                        }
                    }
            }
            R.id.lyt_share_friends -> {
                rx = RxPermissions(this)
                disposable = rx.requestEach(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    .subscribe {
                        if (it.granted) {
                            ShareUtil.shareImageToWechatFriends(
                                BitmapFactory.decodeResource(
                                    _mActivity.resources,
                                    R.mipmap.share_poster
                                ),
                                _mActivity
                            )
                            shareGetGift()
                        } else if (it.shouldShowRequestPermissionRationale) {
                            showToast("请授予存储权限才能使用")
                        } else {
                            showToast("请授予存储权限才能使用")
                        }
                    }
            }
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Released in onDestroyView, so a permission result that arrives after the view is torn
        // down no longer starts a share.
        disposable?.let {
            if (!it.isDisposed) {
                it.dispose()
            }
        }
    }

    private fun shareGetGift() {
        // The report's result is observed on the main thread, and addDisposable ties the request
        // to this fragment.
        addDisposable(
            DataManager.ins.userShare()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeWith(object : CustomResourceObserver<ApiResponse<String>>(this@ShareMemberFragment) {
                    override fun onSuccess(t: ApiResponse<String>) {
                        if (t.isSuccessful) {
                        } else {
                        }
                    }

                    override fun onFailure(errorCode: Int, msg: String) {
                    }

                })
        )
    }
}
