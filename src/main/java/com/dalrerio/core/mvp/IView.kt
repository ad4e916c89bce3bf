/*
 * Minimal MVP view contract: any view can be told to close its loading dialog.
 */
package com.dalrerio.core.mvp

interface IView {
    fun closeLoadingDialog()
}
