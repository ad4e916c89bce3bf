/*
 * Rewrites each outgoing request to add a form-encoded content type, an os marker, a User-Agent
 * and, when UserViewModel reports a login, its token as Authorization. The User-Agent is built
 * once and cached in mUserAgent, so later requests reuse it.
 */
package com.dramerix.data.net

import android.os.Build
import android.text.TextUtils
import android.webkit.WebSettings
import com.dalrerio.core.app.Spirit
import com.dramerix.data.UserViewModel
import java.io.IOException
import okhttp3.Interceptor
import okhttp3.Response

/**
 * 网络框架拦截器
 */
class HeaderInterceptor : Interceptor {
    private var mUserAgent = ""

    /**
     * 拦截器，添加请求头
     * @param chain
     * @return
     * @throws IOException
     */
    @Throws(IOException::class)
    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request().newBuilder()
        request.addHeader("Content-Type", "application/x-www-form-urlencoded")
        // Removing first keeps a single User-Agent value, since addHeader alone would append a
        // second one beside any the caller set.
        request.removeHeader("User-Agent").addHeader("User-Agent", getUserAgent())
        request.addHeader("os","android")
        if (UserViewModel.isLogin()) {
            request.addHeader("Authorization", UserViewModel.getToken()!!)
        }
        return chain.proceed(request.build())
    }

    /**
     * 根据Http规范转义UA字符串中的非法字符
     */
    private fun getUserAgent(): String {
        // An empty cache means not built yet.
        if (!TextUtils.isEmpty(mUserAgent)) {
            return mUserAgent
        }
        // getDefaultUserAgent exists only from API 17, and the http.agent property is also the
        // fallback when it throws.
        val userAgent = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            try {
                WebSettings.getDefaultUserAgent(Spirit.applicationContext)
            } catch (e: Exception) {
                System.getProperty("http.agent")
            }
        } else {
            System.getProperty("http.agent")
        }
        val sb = StringBuffer()
        var i = 0
        val length = userAgent!!.length
        while (i < length) {
            val c = userAgent[i]
            if (c <= '\u001f' || c >= '\u007f') {
                sb.append(String.format("\\u%04x", c.toInt()))
            } else {
                sb.append(c)
            }
            i++
        }
        mUserAgent = sb.toString()
        return mUserAgent
    }
}
