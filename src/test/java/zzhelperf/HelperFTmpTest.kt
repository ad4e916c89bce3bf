package zzhelperf

import android.Manifest
import android.app.AlertDialog
import android.app.Application
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInfo
import android.graphics.Bitmap
import android.graphics.Canvas
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.widget.FrameLayout
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import androidx.test.core.app.ApplicationProvider
import com.amap.api.location.AMapLocationClientOption
import com.billy.android.loading.Gloading
import com.dramerix.utils.*
import com.dramerix.utils.citypicker.CityPicker
import com.dramerix.utils.citypicker.adapter.OnPickListener
import com.dramerix.utils.citypicker.model.City
import com.dramerix.utils.citypicker.model.LocatedCity
import com.dramerix.utils.gloading.GlobalAdapter
import com.dramerix.utils.rxlocation.RxLocation
import com.dramerix.views.CircleProgressBar
import com.dramerix.views.PaymentView
import com.dramerix.views.QrCodeView
import com.dramerix.views.ShareView
import com.prilaria.pay.PrilariaPay
import com.prilaria.pay.alipay.EAliPay
import com.prilaria.pay.alipay.EAliPayInfo
import com.prilaria.pay.internal.IEPayListener
import com.prilaria.pay.wechat.EWXPay
import com.sun.net.httpserver.HttpServer
import com.vector.update_app.HttpManager
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.net.InetSocketAddress
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class HelperFTmpTest {
    private fun activity(): FragmentActivity = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()

    private fun waitMain(cond: () -> Boolean) {
        val end = System.currentTimeMillis() + 5000
        while (!cond() && System.currentTimeMillis() < end) {
            Thread.sleep(20); shadowOf(Looper.getMainLooper()).idle()
        }
    }

    @Test fun simpleUtils() {
        assertTrue(RegexUtils.isMobileExact("13812345678"))
        assertFalse(RegexUtils.isMobileExact("12812345678"))
        assertFalse(RegexUtils.isMobileExact("1381234567"))
        assertEquals("01:01:01", TimeTools.getCountTimeByLong(3661_000))
        assertEquals("00:00:00", TimeTools.getCountTimeByLong(-5))
        assertEquals(200, QRCode.createQRCode("sameCity://coupon?code=abc", 200).width)
        assertTrue(QRCode.createQRCode("x", 0).width > 0)
        println("version=" + PackageUtil.getAppVersionName(ApplicationProvider.getApplicationContext()))
    }

    @Test fun intents() {
        val a = activity()
        IntentUtil.call(a, "028-1234")
        val i = shadowOf(a).nextStartedActivity
        assertEquals(Intent.ACTION_DIAL, i.action); assertEquals("tel:028-1234", i.dataString)
        IntentUtil.call(a, "null"); assertNull(shadowOf(a).nextStartedActivity)
        assertFalse(IntentUtil.checkAliPayInstalled(a))
        shadowOf(a.packageManager).installPackage(PackageInfo().apply { packageName = "com.eg.android.AlipayGphone" })
        assertTrue(IntentUtil.checkAliPayInstalled(a))
    }

    @Test fun progress() {
        val p = CircleProgressBar(activity())
        p.setProgress(40); assertEquals(40, p.progress)
        p.progress = 70; assertEquals(70, p.getProgress())
        p.measure(0, 0); p.layout(0, 0, 100, 100)
        p.draw(Canvas(Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888)))
    }

    @Test fun cityPicker() {
        var picked: City? = null; var pos = -1; var cancelled = false
        CityPicker.from(activity()).enableAnimation(true).setLocatedCity(LocatedCity("成都市", "四川省", "028"))
            .setOnPickListener(object : OnPickListener {
                override fun onPick(position: Int, data: City) { picked = data; pos = position }
                override fun onCancel() { cancelled = true }
                override fun onLocate() {}
            }).show()
        val d = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
        val items = shadowOf(d).items
        println(items.toList())
        assertEquals("当前定位：成都市", items[0]); assertTrue(items.contains("重庆市")); assertEquals(1, items.count { it.toString().contains("成都") })
        shadowOf(d).clickOnItem(items.indexOf("重庆市"))
        assertEquals("重庆市", picked!!.name); assertEquals(items.indexOf("重庆市"), pos)
        d.dismiss()
        CityPicker.from(activity()).setLocatedCity(LocatedCity(null, null, null)).setOnPickListener(object : OnPickListener {
            override fun onPick(position: Int, data: City) {}
            override fun onCancel() { cancelled = true }
            override fun onLocate() {}
        }).show()
        (ShadowAlertDialog.getLatestAlertDialog() as AlertDialog).cancel()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(cancelled)
    }

    @Test fun dialogs() {
        val a = activity()
        var way = ""
        PaymentView.create(a).setData("99").setPayWayListener { way = it }.showDialog()
        var d = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
        shadowOf(d).clickOnItem(1); assertEquals("ALIPAY", way)
        ShareView.create(a).setShareWayListener { way = it }.showDialog()
        d = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
        shadowOf(d).clickOnItem(0); assertEquals("WECHAT_FRIENDS", way)
        QrCodeView.create(a).setData("abc").showDialog()
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing)
    }

    @Test fun share() {
        val a = activity()
        EWXPay.INS.initialize(a.application, "wx123")
        ShareUtil.shareImageToWechat(Bitmap.createBitmap(300, 500, Bitmap.Config.ARGB_8888), a)
        assertEquals("您还没有安装微信客户端", ShadowToast.getTextOfLatestToast())
    }

    @Test fun alipay() {
        var result = ""
        PrilariaPay.pay(EAliPay(), EAliPayInfo().setPayInfo("order").bindActivity(activity()), object : IEPayListener {
            override fun onSuccess() { result = "ok" }
            override fun onFailed(code: Int, msg: String) { result = "fail$code" }
            override fun onCancel() { result = "cancel" }
        })
        waitMain { result.isNotEmpty() }
        assertEquals("cancel", result)
    }

    @Test fun gloading() {
        val a = activity()
        val parent = FrameLayout(a); val content = TextView(a); parent.addView(content)
        Gloading.initDefault(GlobalAdapter())
        var retried = 0
        val holder = Gloading.getDefault().wrap(content).withRetry { retried++ }
        holder.showLoading(); holder.showEmpty(); holder.showLoadFailed()
        val failed = holder.wrapper.getChildAt(holder.wrapper.childCount - 1) as TextView
        failed.performClick(); assertEquals(1, retried)
        holder.showLoadSuccess()
    }

    @Test fun location() {
        val app = ApplicationProvider.getApplicationContext<Application>()
        val err = RxLocation.newBuilder(app).mode(AMapLocationClientOption.AMapLocationMode.Hight_Accuracy).cache(true)
            .onceLocationLatest(true).needAddress(true).mockEnable(true).wifiScan(false).timeout(5000).build().locate().test()
        err.awaitTerminalEvent(3, TimeUnit.SECONDS); err.assertError(Throwable::class.java); println(err.errors())
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val lm = app.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        shadowOf(lm).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply { latitude = 30.6; longitude = 104.0; time = System.currentTimeMillis(); accuracy = 5f })
        val ok = RxLocation.newBuilder(app).mode(AMapLocationClientOption.AMapLocationMode.Hight_Accuracy).needAddress(false).timeout(2000).build().locate()
            .subscribeOn(io.reactivex.schedulers.Schedulers.io()).test()
        ok.awaitTerminalEvent(5, TimeUnit.SECONDS); ok.assertComplete(); assertEquals(30.6, ok.values()[0].latitude, 0.001)
        // timeout: nothing available, gps enabled, off main -> waits; short timeout errors
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
    }

    @Test fun http() {
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/v") { ex -> val b = ("q=" + ex.requestURI.query).toByteArray(); ex.sendResponseHeaders(200, b.size.toLong()); ex.responseBody.use { it.write(b) } }
        server.createContext("/f") { ex -> val b = ByteArray(100000) { 7 }; ex.sendResponseHeaders(200, b.size.toLong()); ex.responseBody.use { it.write(b) } }
        server.start()
        try {
            val base = "http://127.0.0.1:${server.address.port}"
            var got = ""
            OkGoUpdateHttpUtil().asyncGet("$base/v", mapOf("a" to "1"), object : HttpManager.Callback {
                override fun onResponse(result: String) { got = result }
                override fun onError(error: String) { got = "E$error" }
            })
            waitMain { got.isNotEmpty() }; assertEquals("q=a=1", got)
            var file: File? = null; var last = 0f; var before = false
            val dir = File(System.getProperty("java.io.tmpdir"), "hf" + System.nanoTime())
            OkGoUpdateHttpUtil().download("$base/f", dir.path, "a.apk", object : HttpManager.FileCallback {
                override fun onProgress(progress: Float, total: Long) { last = progress }
                override fun onError(error: String) { got = error }
                override fun onResponse(f: File) { file = f }
                override fun onBefore() { before = true }
            })
            waitMain { file != null }
            assertTrue(before); assertEquals(100000L, file!!.length()); assertEquals(1f, last, 0.0001f)
        } finally { server.stop(0) }
    }
}
