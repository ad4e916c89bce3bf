package com.dalrerio.core.app

import android.content.Context
import com.dalrerio.core.net.HttpsParams
import okhttp3.Interceptor

/**
 * Global settings of the core module: application context, API host, OkHttp interceptors and
 * optional TLS parameters. Set once from Application.onCreate through init(..)...configure().
 */
object Spirit {

    /** System property that overrides the configured API host (runs and tests point it at a local server). */
    const val API_HOST_PROPERTY = "dramerix.apiHost"

    private var mContext: Context? = null
    private var mApiHost: String? = null

    var interceptors: List<Interceptor>? = null
        private set

    /** Null unless set; then HttpManager uses it instead of the platform default TLS setup. */
    var httpsParams: HttpsParams? = null
        private set

    val applicationContext: Context
        get() = mContext ?: throw IllegalStateException("Spirit.init(context) has not been called")

    /** The system property "dramerix.apiHost", when set, wins over the configured host. */
    val apiHost: String
        get() = System.getProperty(API_HOST_PROPERTY)?.takeIf { it.isNotBlank() }
            ?: mApiHost
            ?: throw IllegalStateException("Spirit: no api host configured")

    internal val contextOrNull: Context?
        get() = mContext

    fun init(context: Context): Configurator {
        mContext = context.applicationContext ?: context
        return Configurator()
    }

    class Configurator internal constructor() {
        private var apiHost: String? = null
        private val interceptors = ArrayList<Interceptor>()
        private var httpsParams: HttpsParams? = null

        fun withApiHost(host: String): Configurator {
            apiHost = host
            return this
        }

        fun withInterceptor(interceptor: Interceptor): Configurator {
            interceptors.add(interceptor)
            return this
        }

        fun withHttpsParams(params: HttpsParams): Configurator {
            httpsParams = params
            return this
        }

        fun configure() {
            Spirit.mApiHost = apiHost
            Spirit.interceptors = ArrayList(interceptors)
            Spirit.httpsParams = httpsParams
        }
    }
}
