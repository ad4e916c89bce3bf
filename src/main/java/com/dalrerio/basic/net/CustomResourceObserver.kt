/*
 * Routes the results of an RxJava stream to subclass callbacks while guarding against an owner
 * that has gone away. The owner (activity, fragment, presenter or context) is held weakly, and
 * every callback first checks isActive, so events for a finished activity or removed fragment are
 * dropped. In onNext, ApiResponse values with code 0 or 500 go to onSuccess, and any other code
 * goes to errorHandler. In onError, HttpException goes to serverError and other exceptions go to
 * otherErrorHandler. Both error paths and onComplete end in onFinish, which closes the owner's
 * loading dialog.
 */
package com.dalrerio.basic.net

import android.content.Context
import android.content.Intent
import android.net.ParseException
import android.widget.Toast
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.dalrerio.basic.model.ErrorBody
import com.dalrerio.core.app.Spirit
import com.dalrerio.core.basic.BaseActivity
import com.dalrerio.core.basic.BaseFragment
import com.dalrerio.core.models.ApiResponse
import com.dalrerio.core.mvp.IPresenter
import com.dalrerio.core.net.AppException
import com.dalrerio.core.utils.JsonParser
import com.google.gson.JsonIOException
import com.google.gson.JsonParseException
import io.reactivex.observers.DisposableObserver
import java.lang.ref.WeakReference
import java.net.ConnectException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import org.json.JSONException
import retrofit2.HttpException

abstract class CustomResourceObserver<T>(ctx: Any?) : DisposableObserver<T>() {

    /**
     * Stays null when ctx is null, in which case isActive is always true and onFinish does
     * nothing.
     */
    private var mContextReference: WeakReference<Any>? = null

    init {
        if (ctx != null) {
            mContextReference = WeakReference<Any>(ctx)
        }
    }

    override fun onComplete() {
        if (isActive) {
            onFinish()
        }
    }

    override fun onNext(value: T) {
        if (isActive) {
            // Values that are not ApiResponse are ignored entirely: onSuccess is not called for
            // them.
            if (value is ApiResponse<*>) {
                when (value.code) {
                    0, 500 -> {
                        onSuccess(value)
                    }
                    else -> {
                        // API-level failures take this path to toast or logout handlers, never to
                        // onFailure; only HTTP errors reach onFailure.
                        errorHandler(AppException(value.code, value.message))
                        onFinish()
                    }
                }
            }
        }
    }

    open fun errorHandler(exception: AppException) {
        // Code 401 triggers the logout broadcast instead of a toast, the same as an HTTP 401 in
        // serverError.
        if (exception.code == 401) {
            customAuthErrorHandler(exception.code, exception.message)
        } else {
            customErrorHandler(exception.code, exception.message)
        }
    }

    open fun customErrorHandler(errorCode: Int, message: String?) {
        // Uses the application context so the toast can still show after the owner is destroyed.
        Toast.makeText(Spirit.applicationContext, message, Toast.LENGTH_SHORT).show()
    }

    override fun onError(e: Throwable) {
        e.printStackTrace()
        if (isActive) {
            // A Throwable that is not an Exception, such as an Error, is only printed, followed by
            // onFinish.
            if (e is Exception) {
                if (e is HttpException) {
                    serverError(e)
                } else {
                    otherErrorHandler(e)
                }
            }
            onFinish()
        }
    }

    private fun serverError(e: HttpException) {
        when (e.code()) {
            307 -> Toast.makeText(
                Spirit.applicationContext, "请求被重定向到其他页面；错误代码：code:${e.response().code()}",
                Toast.LENGTH_SHORT
            ).show()
            400 -> Toast.makeText(
                Spirit.applicationContext, "${e.message()}；错误代码：code:${e.response().code()}",
                Toast.LENGTH_SHORT
            ).show()
            401 -> customAuthErrorHandler(e.code(), e.message())
            403 -> Toast.makeText(
                Spirit.applicationContext, "请求被服务器拒绝；错误代码：code:${e.response().code()}",
                Toast.LENGTH_SHORT
            ).show()
            404 -> Toast.makeText(
                Spirit.applicationContext, "请求地址不存在；错误代码：code:${e.response().code()}",
                Toast.LENGTH_SHORT
            ).show()
            else -> try {
                // For any other status, the error body is read as JSON with code and message, e.g.
                // {"code":1001,"message":"x"} gives onFailure(1001, "x").
                val errorMsg = e.response().errorBody()!!.string()
                val error = JsonParser.deserializeByJson(errorMsg, ErrorBody::class.java)!!
                onFailure(error.code!!, error.message!!)
            } catch (ignored: Exception) {
                // A missing body, a parse that fails or yields null, or a null code or message all
                // land here and fall back to the HTTP status and message, e.g. onFailure(502,
                // e.message()).
                onFailure(e.code(), e.message())
            }
        }
    }

    open fun onFinish() {
        if (mContextReference != null) {
            // If the owner has already been garbage-collected there is no dialog left to close, so
            // it returns quietly.
            val ctx = mContextReference!!.get() ?: return
            if (ctx is BaseActivity) {
                ctx.closeLoadingDialog()
            } else if (ctx is BaseFragment) {
                ctx.closeLoadingDialog()
            } else if (ctx is IPresenter<*, *>) {
                ctx.view?.closeLoadingDialog()
            }
        }
    }

    private val isActive: Boolean
        get() {
            if (mContextReference != null) {
                // A cleared reference counts as active, so callbacks still run after the owner is
                // collected.
                val ctx = mContextReference!!.get() ?: return true
                if (ctx is BaseActivity) {
                    return !ctx.isFinishing
                } else if (ctx is BaseFragment) {
                    // A fragment that was removed (popped) or detached is no longer added.
                    return ctx.isAdded
                } else if (ctx is IPresenter<*, *>) {
                    return ctx.isActive
                } else if (ctx is Context) {
                    return true
                }
                // Any other owner type, for example a plain String, makes every callback a no-op.
                return false
            }
            return true
        }

    /**
     * Receives the whole ApiResponse value, typed as T.
     */
    abstract fun onSuccess(`object`: T)

    open fun otherErrorHandler(e: Throwable) {
        // Each exception type maps to a fixed toast; anything unmatched shows its own message,
        // which may be null.
        when (e) {
            is ConnectException -> Toast.makeText(
                Spirit.applicationContext, "网络异常,请稍后重试!",
                Toast.LENGTH_SHORT
            ).show()
            is SocketTimeoutException -> Toast.makeText(
                Spirit.applicationContext, "网络异常,请稍后重试!",
                Toast.LENGTH_SHORT
            ).show()
            is JsonParseException -> Toast.makeText(
                Spirit.applicationContext, "数据解析失败",
                Toast.LENGTH_SHORT
            ).show()
            is ParseException -> Toast.makeText(
                Spirit.applicationContext, "数据解析失败",
                Toast.LENGTH_SHORT
            ).show()
            is JSONException -> Toast.makeText(
                Spirit.applicationContext, "数据解析失败",
                Toast.LENGTH_SHORT
            ).show()
            is JsonIOException -> Toast.makeText(
                Spirit.applicationContext, "数据解析失败",
                Toast.LENGTH_SHORT
            ).show()
            is UnknownHostException -> Toast.makeText(
                Spirit.applicationContext, "请检测您的网络",
                Toast.LENGTH_SHORT
            ).show()
            else -> Toast.makeText(Spirit.applicationContext, e.message, Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Called only from serverError, with either the parsed ErrorBody values or the HTTP status and
     * message.
     */
    abstract fun onFailure(errorCode: Int, msg: String)

    open fun customAuthErrorHandler(errorCode: Int, message: String?) {
        // Sent through LocalBroadcastManager, so only receivers registered in this process for
        // "action_logout" get it.
        val intent = Intent("action_logout")
        LocalBroadcastManager.getInstance(Spirit.applicationContext)
            .sendBroadcast(intent)
    }
}
