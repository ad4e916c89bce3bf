/*
 * Shows a dialog with a QR image of a coupon link built from the sign passed to setData. Callers
 * use create, optionally setData, then showDialog. At show time the link and a pixel size go to
 * QRCode.createQRCode on the calling thread, and the returned bitmap fills an ImageView that
 * becomes the dialog's body.
 */
package com.dramerix.views

import android.app.Activity
import android.app.AlertDialog
import android.widget.ImageView
import com.dramerix.utils.QRCode

/**
 * 显示优惠券二维码（内容为 sameCity://coupon?code=<sign>）的对话框。
 */
class QrCodeView private constructor(private val activity: Activity) {

    companion object {
        @JvmStatic
        fun create(activity: Activity): QrCodeView {
            return QrCodeView(activity)
        }
    }

    private var sign: String? = null

    fun setData(sign: String?): QrCodeView {
        this.sign = sign
        return this
    }

    fun showDialog() {
        if (activity.isFinishing || activity.isDestroyed) {
            return
        }
        val density = activity.resources.displayMetrics.density
        // Sizes are given in dp and turned into pixels. At density 2.0 the code is requested at
        // 440 px with 32 px padding on each side.
        val size = (220 * density).toInt()
        val padding = (16 * density).toInt()
        val imageView = ImageView(activity).apply {
            setPadding(padding, padding, padding, padding)
            adjustViewBounds = true
            // A null sign still builds a link, ending in an empty code.
            setImageBitmap(QRCode.createQRCode("sameCity://coupon?code=${sign ?: ""}", size))
        }
        AlertDialog.Builder(activity)
            .setTitle("出示二维码给商家核销")
            .setView(imageView)
            .setPositiveButton("关闭", null)
            .show()
    }
}
