/*
 * Implements the update library's HttpManager on one shared OkHttp client. Every request runs on
 * OkHttp's worker threads, and every callback is posted to mainHandler, so callers get results on
 * the main thread even for errors found before the request starts. GET and POST funnel into
 * enqueue, which reads the whole body as text. download streams the body to a file and reports
 * throttled progress.
 */
package com.dramerix.utils

import android.os.Handler
import android.os.Looper
import com.vector.update_app.HttpManager
import okhttp3.Call
import okhttp3.Callback
import okhttp3.FormBody
import okhttp3.HttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.util.concurrent.TimeUnit

/**
 * 应用更新的网络层（OkHttp），所有回调都在主线程。
 */
class OkGoUpdateHttpUtil : HttpManager {

    companion object {
        /**
         * The client is built lazily on first use and shared by every instance, with 20-second
         * connect and read timeouts.
         */
        private val client: OkHttpClient by lazy {
            OkHttpClient.Builder()
                .connectTimeout(20, TimeUnit.SECONDS)
                .readTimeout(20, TimeUnit.SECONDS)
                .build()
        }
        private val mainHandler = Handler(Looper.getMainLooper())
    }

    override fun asyncGet(url: String, params: Map<String, String>, callBack: HttpManager.Callback) {
        // HttpUrl.parse returns null for a malformed or non-http(s) URL. The error is posted
        // instead of being called directly, so even this failure arrives on the main thread after
        // the method returns.
        val httpUrl = HttpUrl.parse(url)
        if (httpUrl == null) {
            mainHandler.post { callBack.onError("无效的地址：$url") }
            return
        }
        val builder = httpUrl.newBuilder()
        // addQueryParameter percent-encodes each key and value, and the entries are appended to
        // any query the URL already has.
        params.forEach { (key, value) -> builder.addQueryParameter(key, value) }
        enqueue(Request.Builder().url(builder.build()).get().build(), callBack)
    }

    override fun asyncPost(url: String, params: Map<String, String>, callBack: HttpManager.Callback) {
        val httpUrl = HttpUrl.parse(url)
        if (httpUrl == null) {
            mainHandler.post { callBack.onError("无效的地址：$url") }
            return
        }
        val body = FormBody.Builder()
        // FormBody.add form-encodes each pair, and the body is sent with a form content type.
        params.forEach { (key, value) -> body.add(key, value) }
        enqueue(Request.Builder().url(httpUrl).post(body.build()).build(), callBack)
    }

    private fun enqueue(request: Request, callBack: HttpManager.Callback) {
        client.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                mainHandler.post { callBack.onError(e.message ?: e.toString()) }
            }

            override fun onResponse(call: Call, response: Response) {
                try {
                    response.use {
                        // The body is read fully on the worker thread before posting, because the
                        // response is closed once use ends.
                        val text = it.body()?.string() ?: ""
                        if (it.isSuccessful) {
                            mainHandler.post { callBack.onResponse(text) }
                        } else {
                            // A non-2xx status becomes an error that carries only the code, and
                            // the body text is dropped.
                            mainHandler.post { callBack.onError("HTTP ${it.code()}") }
                        }
                    }
                } catch (e: IOException) {
                    // string() can throw IOException while reading, so read failures reach the
                    // caller through the same onError path as connection failures.
                    onFailure(call, e)
                }
            }
        })
    }

    /**
     * 下载到 path 目录下的 fileName，进度为 0~1 的比例（total 未知时为 -1，不回调进度）
     */
    override fun download(url: String, path: String, fileName: String, callback: HttpManager.FileCallback) {
        val httpUrl = HttpUrl.parse(url)
        if (httpUrl == null) {
            mainHandler.post { callback.onError("无效的地址：$url") }
            return
        }
        // onBefore is posted before enqueueing, so it reaches the main thread ahead of any
        // progress or result post.
        mainHandler.post { callback.onBefore() }
        client.newCall(Request.Builder().url(httpUrl).build()).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                mainHandler.post { callback.onError(e.message ?: e.toString()) }
            }

            override fun onResponse(call: Call, response: Response) {
                try {
                    response.use {
                        val body = it.body()
                        if (!it.isSuccessful || body == null) {
                            mainHandler.post { callback.onError("HTTP ${it.code()}") }
                            // use is inline, so this return leaves onResponse, and use still
                            // closes the response.
                            return
                        }
                        // contentLength is -1 when the server sends no length, and then no
                        // progress is reported.
                        val total = body.contentLength()
                        val dir = File(path)
                        if (!dir.exists()) {
                            dir.mkdirs()
                        }
                        val file = File(dir, fileName)
                        body.byteStream().use { input ->
                            FileOutputStream(file).use { output ->
                                val buffer = ByteArray(8192)
                                var current = 0L
                                var lastPercent = -1
                                while (true) {
                                    val read = input.read(buffer)
                                    if (read == -1) break
                                    output.write(buffer, 0, read)
                                    current += read
                                    // Progress is posted only when the whole percentage changes,
                                    // at most about 101 posts. For example, with total 1,000,000
                                    // and reads of 8192 bytes, the first read gives
                                    // 819,200/1,000,000 = 0% and posts 0.008192, because
                                    // lastPercent starts at -1; the next post comes when the
                                    // percentage reaches 1.
                                    if (total > 0) {
                                        val percent = (current * 100 / total).toInt()
                                        if (percent != lastPercent) {
                                            lastPercent = percent
                                            // The posted value is a fraction from 0 to 1, not the
                                            // percentage, and it is captured per post, so later
                                            // reads don't change it.
                                            val progress = current.toFloat() / total
                                            mainHandler.post { callback.onProgress(progress, total) }
                                        }
                                    }
                                }
                            }
                        }
                        // This is posted only after both streams are closed, so the file is
                        // complete and flushed when the caller gets it.
                        mainHandler.post { callback.onResponse(file) }
                    }
                } catch (e: IOException) {
                    onFailure(call, e)
                }
            }
        })
    }
}
