package com.dalrerio.core.basic

import android.app.Activity
import android.app.Dialog
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.Gravity
import android.view.Window
import android.widget.FrameLayout
import android.widget.ProgressBar

/**
 * The loading dialog of BaseActivity and BaseFragment: a spinner built in code, so no resource is
 * needed. show() and close() may each be called any number of times.
 */
internal class LoadingDialog(private val activity: Activity) {
    private var mDialog: Dialog? = null

    val isShowing: Boolean
        get() = mDialog?.isShowing == true

    fun show() {
        if (isShowing || activity.isFinishing || activity.isDestroyed) {
            return
        }
        val dialog = mDialog ?: Dialog(activity).apply {
            requestWindowFeature(Window.FEATURE_NO_TITLE)
            val content = FrameLayout(activity)
            content.addView(ProgressBar(activity), FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER))
            setContentView(content)
            window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            setCanceledOnTouchOutside(false)
        }
        mDialog = dialog
        dialog.show()
    }

    fun close() {
        val dialog = mDialog ?: return
        if (dialog.isShowing) {
            try {
                dialog.dismiss()
            } catch (ignored: IllegalArgumentException) {
                // The window was already removed together with its activity.
            }
        }
    }
}
