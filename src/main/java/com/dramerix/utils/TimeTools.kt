package com.dramerix.utils

import java.util.Locale

object TimeTools {

    /**
     * 倒计时毫秒数格式化为 HH:mm:ss，小时可超过 24；负数按 0 处理。
     */
    fun getCountTimeByLong(millis: Long): String {
        val totalSeconds = millis.coerceAtLeast(0) / 1000
        val hours = totalSeconds / 3600
        val minutes = totalSeconds % 3600 / 60
        val seconds = totalSeconds % 60
        return String.format(Locale.US, "%02d:%02d:%02d", hours, minutes, seconds)
    }
}
