/*
 * Shows a two-item share dialog and reports the choice as WECHAT_FRIENDS or WECHAT_CIRCLE. Callers
 * use create, set the listener, then call showDialog. Nothing is shown while the Activity is
 * finishing or destroyed.
 */
package com.dramerix.views

import android.app.Activity
import android.app.AlertDialog

/**
 * 选择分享方式的对话框：微信好友回调 "WECHAT_FRIENDS"，朋友圈回调 "WECHAT_CIRCLE"。
 */
class ShareView private constructor(private val activity: Activity) {

    companion object {
        const val WECHAT_FRIENDS = "WECHAT_FRIENDS"
        const val WECHAT_CIRCLE = "WECHAT_CIRCLE"

        @JvmStatic
        fun create(activity: Activity): ShareView {
            return ShareView(activity)
        }
    }

    private var shareWayListener: ((String) -> Unit)? = null

    fun setShareWayListener(listener: (shareWay: String) -> Unit): ShareView {
        shareWayListener = listener
        return this
    }

    fun showDialog() {
        if (activity.isFinishing || activity.isDestroyed) {
            return
        }
        AlertDialog.Builder(activity)
            .setTitle("分享到")
            .setItems(arrayOf("微信好友", "微信朋友圈")) { _, which ->
                shareWayListener?.invoke(if (which == 0) WECHAT_FRIENDS else WECHAT_CIRCLE)
            }
            .setNegativeButton("取消", null)
            .show()
    }
}
