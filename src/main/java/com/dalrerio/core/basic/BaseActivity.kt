/*
 * A SupportActivity base that keeps one reusable loading dialog, created on the first show, and
 * closes it in onDestroy.
 */
package com.dalrerio.core.basic

import me.yokeyword.fragmentation.SupportActivity

abstract class BaseActivity : SupportActivity() {
    private var mLoadingDialog: LoadingDialog? = null

    fun showLoadingDialog() {
        val dialog = mLoadingDialog ?: LoadingDialog(this)
        mLoadingDialog = dialog
        dialog.show()
    }

    /** Closing twice, or without a dialog, does nothing. */
    fun closeLoadingDialog() {
        mLoadingDialog?.close()
    }

    override fun onDestroy() {
        closeLoadingDialog()
        super.onDestroy()
    }
}
