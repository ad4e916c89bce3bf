/*
 * Helpers that hand work to other apps. call opens the dialer with a number, and
 * checkAliPayInstalled asks the PackageManager whether the package named in ALIPAY_PACKAGE is
 * present.
 */
package com.dramerix.utils

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.widget.Toast

object IntentUtil {
    private const val ALIPAY_PACKAGE = "com.eg.android.AlipayGphone"

    /**
     * 打开拨号界面并填好号码（ACTION_DIAL，由用户确认拨出，无需 CALL_PHONE 权限）。
     * 号码为空或不含数字时不做任何事。
     */
    fun call(context: Context, phone: String?) {
        // A value such as "  " or "-" is ignored, while any string holding at least one digit is
        // passed on unchanged apart from trimming.
        if (phone == null || phone.none { it.isDigit() }) {
            return
        }
        val intent = Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + phone.trim()))
        // startActivity from a non-activity context, such as the application context, requires
        // FLAG_ACTIVITY_NEW_TASK, or the platform throws.
        if (context !is Activity) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        try {
            context.startActivity(intent)
        } catch (e: ActivityNotFoundException) {
            Toast.makeText(context, "无法打开拨号界面", Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * 是否安装了支付宝客户端
     */
    fun checkAliPayInstalled(context: Context): Boolean {
        return try {
            // getPackageInfo throws NameNotFoundException for a package it cannot see, which is
            // turned into false.
            context.packageManager.getPackageInfo(ALIPAY_PACKAGE, 0)
            true
        } catch (e: PackageManager.NameNotFoundException) {
            false
        }
    }
}
