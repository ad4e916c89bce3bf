package com.dramerix.utils.rxlocation

import android.content.Context
import com.amap.api.location.AMapLocation
import com.amap.api.location.AMapLocationClient
import com.amap.api.location.AMapLocationClientOption
import io.reactivex.Observable
import java.util.concurrent.TimeUnit

/**
 * 高德单次定位的 Rx 封装：locate() 发出一次定位结果后完成；结果带错误码或超时则以错误结束。
 * 取消订阅时停止定位。
 */
class RxLocation private constructor(
    private val context: Context,
    private val option: AMapLocationClientOption,
    private val timeout: Long
) {

    companion object {
        @JvmStatic
        fun newBuilder(context: Context): Builder {
            return Builder(context)
        }
    }

    fun locate(): Observable<AMapLocation> {
        val source = Observable.create<AMapLocation> { emitter ->
            val client = AMapLocationClient(context)
            emitter.setCancellable { client.onDestroy() }
            client.setLocationOption(option)
            client.setLocationListener { location ->
                when {
                    location == null -> emitter.tryOnError(IllegalStateException("定位失败"))
                    location.errorCode != AMapLocation.LOCATION_SUCCESS ->
                        emitter.tryOnError(IllegalStateException("定位失败(${location.errorCode})：${location.errorInfo}"))
                    else -> {
                        emitter.onNext(location)
                        emitter.onComplete()
                    }
                }
            }
            client.startLocation()
        }
        return if (timeout > 0) source.timeout(timeout, TimeUnit.MILLISECONDS) else source
    }

    class Builder internal constructor(private val context: Context) {
        private val option = AMapLocationClientOption().setOnceLocation(true)
        private var timeout = 0L

        fun mode(mode: AMapLocationClientOption.AMapLocationMode): Builder {
            option.setLocationMode(mode)
            return this
        }

        fun cache(enable: Boolean): Builder {
            option.setLocationCacheEnable(enable)
            return this
        }

        fun onceLocationLatest(latest: Boolean): Builder {
            option.setOnceLocationLatest(latest)
            return this
        }

        fun needAddress(need: Boolean): Builder {
            option.setNeedAddress(need)
            return this
        }

        fun mockEnable(enable: Boolean): Builder {
            option.setMockEnable(enable)
            return this
        }

        fun wifiScan(scan: Boolean): Builder {
            option.setWifiScan(scan)
            return this
        }

        /** 超时时间（毫秒），也是定位 SDK 等待一次新定位的最长时间 */
        fun timeout(millis: Long): Builder {
            timeout = millis
            option.setHttpTimeOut(millis)
            return this
        }

        fun build(): RxLocation {
            return RxLocation(context, option, timeout)
        }
    }
}
