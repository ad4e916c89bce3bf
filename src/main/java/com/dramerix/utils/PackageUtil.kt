/*
 * Reads the app's own versionName from the PackageManager, turning a missing package or a null
 * versionName into an empty string.
 */
package com.dramerix.utils

import android.content.Context
import android.content.pm.PackageManager

object PackageUtil {

    /** 当前应用的 versionName，如 "1.0.0"；取不到时为 "" */
    fun getAppVersionName(context: Context): String {
        return try {
            context.packageManager.getPackageInfo(context.packageName, 0).versionName ?: ""
        } catch (e: PackageManager.NameNotFoundException) {
            ""
        }
    }
}
