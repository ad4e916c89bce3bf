/*
 * A SupportFragment base with one loading dialog on the host activity, created on the first show
 * and closed in onDestroyView; without an activity, showing does nothing.
 */
package com.dalrerio.core.basic

import me.yokeyword.fragmentation.SupportFragment

abstract class BaseFragment : SupportFragment() {
    private var mLoadingDialog: LoadingDialog? = null

    fun showLoadingDialog() {
        val activity = activity ?: return
        val dialog = mLoadingDialog ?: LoadingDialog(activity)
        mLoadingDialog = dialog
        dialog.show()
    }

    /** Closing twice, or without a dialog, does nothing. */
    fun closeLoadingDialog() {
        mLoadingDialog?.close()
    }

    override fun onDestroyView() {
        closeLoadingDialog()
        super.onDestroyView()
    }
}
