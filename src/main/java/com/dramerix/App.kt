/*
 * Sets up process-wide state when the app starts. onCreate stores a static handle to itself, then
 * initializes the utility library, the network client, the UI libraries, the browser router action
 * and the WeChat payment singleton, in that order. MultiDex is installed earlier, in
 * attachBaseContext, which the platform calls before onCreate.
 */
package com.dramerix

import android.app.Application
import android.content.Context
import android.os.StrictMode
import androidx.multidex.MultiDex
import com.billy.android.loading.Gloading
import com.blankj.utilcode.util.Utils
import com.dalrerio.basic.router.SimpleRouter
import com.dalrerio.core.app.Spirit
import com.dramerix.data.net.HeaderInterceptor
import com.dramerix.router.BrowserAction
import com.dramerix.utils.gloading.GlobalAdapter
import com.prilaria.pay.wechat.EWXPay
import com.readystatesoftware.chuck.ChuckInterceptor
import me.jessyan.autosize.AutoSizeConfig
import me.yokeyword.fragmentation.Fragmentation

class App : Application() {
    companion object {
        /**
         * Assigned at the start of onCreate, so calling getApp() before that throws
         * UninitializedPropertyAccessException.
         */
        private lateinit var INSTANCE: App
        fun getApp(): App {
            return INSTANCE
        }
    }

    override fun onCreate() {
        super.onCreate()

        INSTANCE = this

        Utils.init(this)

        initHttp()

        initUI()

        val builder = StrictMode.VmPolicy.Builder()
        StrictMode.setVmPolicy(builder.build())
        builder.detectFileUriExposure()
    }

    private fun initHttp() {
        // The API host and both interceptors go to the builder in this order, and configure() is
        // called last to apply them.
        Spirit.init(this)
                .withApiHost("http://user.api.example/")
                .withInterceptor(HeaderInterceptor())
            .withInterceptor(ChuckInterceptor(this))
                .configure()
    }

    private fun initUI() {
        AutoSizeConfig.getInstance().isCustomFragment = true
        Fragmentation.builder()
            // 显示悬浮球 ; 其他Mode:SHAKE: 摇一摇唤出    NONE：隐藏
            .stackViewMode(Fragmentation.BUBBLE)
            .debug(false) // 实际项目请务必关闭...
            .install()

        // Use Gloading
        Gloading.debug(false)
        // Makes GlobalAdapter the default adapter that Gloading uses for its loading views.
        Gloading.initDefault(GlobalAdapter())

        //路由
        SimpleRouter.registerAction(SimpleRouter.ACTION_BROWSER, BrowserAction())

        // 微信支付: the app id is the wechat_app_id setting
        EWXPay.INS.initialize(this, getString(R.string.wechat_app_id))
    }

    override fun attachBaseContext(base: Context) {
        super.attachBaseContext(base)
        MultiDex.install(this)
    }
}
