/*
 * Checks that input matches MOBILE_EXACT in full, and null gives false.
 */
package com.dramerix.utils

object RegexUtils {
    /** 大陆手机号：11 位，1 开头，第二位 3-9 */
    private val MOBILE_EXACT = Regex("^1[3-9]\\d{9}$")

    fun isMobileExact(input: CharSequence?): Boolean {
        return input != null && MOBILE_EXACT.matches(input)
    }
}
