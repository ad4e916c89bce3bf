/*
 * Holds one process-wide Retrofit built on one OkHttpClient and hands out API service proxies from
 * it. The instance is created on first access to ins, and the first use of mRetrofit triggers
 * building mOkHttpClient. Base URL, TLS parameters and interceptors are read from Spirit at that
 * moment, so they must be set before the first create call.
 */
package com.dramerix.data.net

import com.dalrerio.core.app.Spirit
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.converter.scalars.ScalarsConverterFactory

/**
 * 网络管理器
 */
class HttpManager private constructor() {

    /**
     * Kotlin lazy runs the initializer once, synchronized by default.
     */
    private val mRetrofit: Retrofit by lazy {
        initRetrofit()
    }
    private val mOkHttpClient: OkHttpClient by lazy {
        initOkHttp()
    }

    // 单例持有者
    private object SingletonHolder {
        /**
         * The holder object is initialized by the JVM only when ins first reads it.
         */
        val INS = HttpManager()
    }

    companion object {
        val ins: HttpManager
            get() = SingletonHolder.INS
    }

    /**
     * 创建apiService
     */
    fun <T> create(service: Class<T>): T {
        return mRetrofit.create(service)
    }

    private fun initRetrofit(): Retrofit {
        return Retrofit.Builder()
                .baseUrl(Spirit.apiHost)
                .client(mOkHttpClient)
                .addCallAdapterFactory(RxJava2CallAdapterFactory.createAsync())
                .addConverterFactory(GsonConverterFactory.create())
                .addConverterFactory(ScalarsConverterFactory.create())
                .build()
    }

    private fun initOkHttp(): OkHttpClient {
        // Write timeout is left at the OkHttp default.
        val builder = OkHttpClient.Builder()
                .readTimeout(20000, TimeUnit.MILLISECONDS)
                .connectTimeout(20000, TimeUnit.MILLISECONDS)
        val httpsParams = Spirit.httpsParams
        // Without params the platform default socket factory is used.
        if (null != httpsParams) {
            builder.sslSocketFactory(httpsParams.sSLSocketFactory, httpsParams.trustManager)
        }
        val interceptors = Spirit.interceptors
        // Interceptors run in list order, all ahead of the logging interceptor added afterwards.
        if (null != interceptors && interceptors.isNotEmpty()) {
            for (i in interceptors.indices) {
                builder.addInterceptor(interceptors[i])
            }
        }
        builder.addInterceptor(HttpLoggingInterceptor().setLevel(HttpLoggingInterceptor.Level.NONE))
        return builder.build()
    }

    /**
     * These return the same lazily built instances used by create.
     */
    val retrofit: Retrofit
        get() = mRetrofit

    val okHttpClient: OkHttpClient
        get() = mOkHttpClient

}
