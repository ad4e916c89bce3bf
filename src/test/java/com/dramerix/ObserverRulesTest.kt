/*
 * Checks how CustomResourceObserver routes answers and errors into onSuccess, onFailure, toasts
 * and logout broadcasts, with the top fragment as its ctx. run subscribes on the main thread and
 * records each callback in got. probe builds Retrofit clients from HttpManager's instance with a
 * different base URL, so that real HTTP errors from TestServer and from an unreachable host pass
 * through the app's own converters. Together the tests cover API codes 0, 500, 7 and 401, HTTP
 * codes 307, 400, 401, 403, 404 and 405, a body that cannot be parsed, a connection failure, and a
 * page that was already closed.
 */
package com.dramerix

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.dalrerio.basic.net.CustomResourceObserver
import com.dalrerio.core.models.ApiResponse
import com.dramerix.data.net.HttpManager
import com.dramerix.ui.login.LoginFragment
import com.dramerix.ui.login.RegisterFragment
import com.dramerix.ui.main.MainActivity
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import me.yokeyword.fragmentation.SupportFragment
import okhttp3.Protocol
import okhttp3.Request
import okhttp3.ResponseBody
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import retrofit2.HttpException
import retrofit2.Response
import retrofit2.http.GET
import retrofit2.http.Url

/** How CustomResourceObserver dispatches answers and errors for a screen (the login page as ctx). */
@RunWith(RobolectricTestRunner::class)
class ObserverRulesTest {

    /**
     * Takes a full relative URL on each call, so any path on the host can be requested.
     */
    interface Probe {
        @GET
        fun get(@Url url: String): Observable<ApiResponse<String>>
    }

    private val got = mutableListOf<String>()

    /**
     * ctx defaults to the current top fragment; closedPageGetsNoAnswer passes one that has already
     * been popped.
     */
    private fun MainActivity.run(o: Observable<ApiResponse<String>>, ctx: Any? = topFragment) {
        o.observeOn(AndroidSchedulers.mainThread()).subscribe(object : CustomResourceObserver<ApiResponse<String>>(ctx) {
            override fun onSuccess(t: ApiResponse<String>) { got += "ok ${t.code}" }
            override fun onFailure(errorCode: Int, msg: String) { got += "fail $errorCode $msg" }
        })
    }

    private fun probe(host: String) =
        HttpManager.ins.retrofit.newBuilder().baseUrl(host).build().create(Probe::class.java)

    @Test
    fun responseCodes() {
        val a = launch()
        var logouts = 0
        LocalBroadcastManager.getInstance(a).registerReceiver(object : BroadcastReceiver() {
            override fun onReceive(c: Context, i: Intent) { logouts++ }
        }, IntentFilter("action_logout"))
        // Codes 0 and 500 both reach onSuccess. Code 7 reaches neither callback and only toasts
        // its message. API code 401 and HTTP 401 each send one action_logout, for two in all.
        a.run(Observable.just(ApiResponse(0, "好", "x"), ApiResponse(500, "忙", null)))
        a.run(Observable.just(ApiResponse(7, "不行", null)))
        waitForToast("不行")
        a.run(Observable.just(ApiResponse(401, "过期", null)))
        a.run(Observable.error(HttpException(Response.error<Any>(401, ResponseBody.create(null, "")))))
        waitFor("two logouts") { logouts == 2 }
        assertEquals(listOf("ok 0", "ok 500"), got)
        assertEquals("不行", latestToast())
    }

    @Test
    fun httpAndOtherErrors() {
        val a = launch()
        for ((code, text) in listOf(
            307 to "请求被重定向到其他页面；错误代码：code:307",
            400 to "Bad Request；错误代码：code:400",
            403 to "请求被服务器拒绝；错误代码：code:403"
        )) {
            // Each raw response carries the given code with "Bad Request" as its message; the
            // expected toasts use fixed texts for 307 and 403 but that message for 400.
            val raw = okhttp3.Response.Builder().code(code).message("Bad Request").protocol(Protocol.HTTP_1_1)
                .request(Request.Builder().url("http://127.0.0.1/").build()).build()
            a.run(Observable.error(HttpException(Response.error<Any>(ResponseBody.create(null, ""), raw))))
            waitForToast(text)
        }
        val server = probe(TestServer.server.baseUrl())
        a.run(server.get("no/such/path"))
        waitForToast("请求地址不存在；错误代码：code:404")
        // A GET on the login path answers 405, which reaches onFailure with its mapped text
        // instead of a toast.
        a.run(server.get("user/login"))
        waitFor("onFailure") { got == listOf("fail 405 请求方法错误") }
        a.run(server.get("banner")) // a list where ApiResponse<String> wants a string
        waitForToast("数据解析失败")
        // Port 1 on localhost has no server, so the call fails at connection and shows the
        // network-error toast.
        a.run(probe("http://127.0.0.1:1/").get("banner"))
        waitForToast("网络异常,请稍后重试!")
    }

    /** A page that has been closed gets neither the answer nor its error toast. */
    @Test
    fun closedPageGetsNoAnswer() {
        val a = launch()
        (a.topFragment as SupportFragment).start(RegisterFragment.newInstance())
        val register = a.waitForTop<RegisterFragment>()
        a.onBackPressed()
        a.waitForTop<LoginFragment>()
        // Both answers target the register page after it was popped; neither callback runs and the
        // 不行 toast never appears.
        a.run(Observable.just(ApiResponse(0, "好", "x")), register)
        a.run(Observable.just(ApiResponse(7, "不行", null)), register)
        idleFor(100)
        assertEquals(emptyList<String>(), got)
        assertNotEquals("不行", latestToast())
    }
}
