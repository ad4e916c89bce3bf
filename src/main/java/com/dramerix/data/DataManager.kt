/*
 * Wraps the Retrofit ApiService. Each public method forwards its arguments to the endpoint of the
 * same name and returns that endpoint's Observable of ApiResponse unchanged. All of them go
 * through the api getter, which builds the service on first use and rebuilds it when
 * Spirit.apiHost changes. mApi and mApiHost are only read and written together, inside that
 * synchronized getter.
 */
package com.dramerix.data

import com.dalrerio.core.app.Spirit
import com.dalrerio.core.models.ApiResponse
import com.dramerix.data.model.*
import com.dramerix.data.net.ApiService
import com.dramerix.data.net.HttpManager
import io.reactivex.Observable
import okhttp3.MultipartBody

/**
 * 数据管理：所有接口请求的入口。Results arrive off the main thread; callers add observeOn themselves.
 */
class DataManager private constructor() {

    /**
     * The service last built, and the host string it was built for.
     */
    private var mApi: ApiService? = null
    private var mApiHost: String? = null

    /**
     * Built on first use, so Spirit is configured by then. Rebuilt on HttpManager's client when
     * Spirit.apiHost changes (tests may start a new server).
     */
    private val api: ApiService
        /**
         * Synchronized so that two threads cannot build the service at once or see mApi and
         * mApiHost out of step.
         */
        @Synchronized get() {
            val host = Spirit.apiHost
            // Spirit.apiHost is read on every call, so a host property set later switches all
            // later requests to the new host.
            if (mApi == null || host != mApiHost) {
                val retrofit = HttpManager.ins.retrofit
                // This is an exact string comparison. When HttpManager's base URL already equals
                // the host, its own create is used; otherwise a copy of its Retrofit with the new
                // base URL is used, which keeps its client and converters.
                mApi = if (retrofit.baseUrl().toString() == host) HttpManager.ins.create(ApiService::class.java)
                else retrofit.newBuilder().baseUrl(host).build().create(ApiService::class.java)
                mApiHost = host
            }
            return mApi!!
        }

    /**
     * One shared instance; the constructor is private.
     */
    companion object {
        @JvmField
        val ins = DataManager()
    }

    fun login(mobile: String, password: String): Observable<ApiResponse<UserDetails>> = api.login(mobile, password)

    fun smsLogin(mobile: String, smsCode: String): Observable<ApiResponse<UserDetails>> = api.smsLogin(mobile, smsCode)

    /** type: SMS_LOGIN / REGISTER / RESET_LOGIN_PASSWORD */
    fun smsSend(mobile: String, type: String): Observable<ApiResponse<String>> = api.smsSend(mobile, type)

    fun userRegister(mobile: String, password: String, smsCode: String): Observable<ApiResponse<String>> =
        api.userRegister(mobile, password, smsCode)

    fun resetLoginPassword(mobile: String, password: String, smsCode: String): Observable<ApiResponse<String>> =
        api.resetLoginPassword(mobile, password, smsCode)

    fun userInfo(): Observable<ApiResponse<UserDetails>> = api.userInfo()

    fun banner(): Observable<ApiResponse<ArrayList<Banner>>> = api.banner()

    /** barType: 1 酒吧, 2 KTV */
    fun index(city: String, barType: Int, pageIndex: Int, pageSize: Int): Observable<ApiResponse<ArrayList<BarKTV>>> =
        api.index(city, barType, pageIndex, pageSize)

    fun search(city: String, keyword: String, pageIndex: Int, pageSize: Int): Observable<ApiResponse<ArrayList<BarKTV>>> =
        api.search(city, keyword, pageIndex, pageSize)

    fun getMerchantInfo(merchantId: Int): Observable<ApiResponse<MerchantInfo>> = api.getMerchantInfo(merchantId)

    fun merchantCoupon(merchantId: Int, pageIndex: Int, pageSize: Int): Observable<ApiResponse<ArrayList<MerchantCoupon>>> =
        api.merchantCoupon(merchantId, pageIndex, pageSize)

    fun getCoupon(couponId: Int): Observable<ApiResponse<String>> = api.getCoupon(couponId)

    fun freeCouponHall(city: String): Observable<ApiResponse<FreeCouponHall>> = api.freeCouponHall(city)

    /** type: 1 优惠券, 2 免费券 */
    fun couponDetails(couponId: Int, type: Int): Observable<ApiResponse<CouponDetails>> = api.couponDetails(couponId, type)

    fun getUseRule(key: String): Observable<ApiResponse<String>> = api.getUseRule(key)

    fun userIndex(): Observable<ApiResponse<MyData>> = api.userIndex()

    fun userCoupon(type: Int, pageIndex: Int, pageSize: Int): Observable<ApiResponse<ArrayList<UserCoupon>>> =
        api.userCoupon(type, pageIndex, pageSize)

    fun myCouponDetails(id: Int, type: Int): Observable<ApiResponse<MyCouponDetails>> = api.myCouponDetails(id, type)

    fun user(nickName: String, headerImg: String): Observable<ApiResponse<String>> = api.user(nickName, headerImg)

    fun fileUpload(file: MultipartBody.Part): Observable<ApiResponse<String>> = api.fileUpload(file)

    fun userLogout(): Observable<ApiResponse<String>> = api.userLogout()

    /** payPlatformType: WECHAT / ALIPAY; null data on success means bought without payment */
    fun payVIP(payPlatformType: String): Observable<ApiResponse<PayVIP>> = api.payVIP(payPlatformType)

    fun userShare(): Observable<ApiResponse<String>> = api.userShare()

    fun getTeamInfo(couponId: Int): Observable<ApiResponse<TeamInfo>> = api.getTeamInfo(couponId)

    fun openTeam(couponId: Int): Observable<ApiResponse<String>> = api.openTeam(couponId)
}
