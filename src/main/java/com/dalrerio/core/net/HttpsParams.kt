package com.dalrerio.core.net

import javax.net.ssl.SSLSocketFactory
import javax.net.ssl.X509TrustManager

/**
 * TLS setup handed to OkHttpClient.Builder.sslSocketFactory(..).
 */
class HttpsParams(val sSLSocketFactory: SSLSocketFactory, val trustManager: X509TrustManager)
