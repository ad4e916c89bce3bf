/*
 * Declares the app server's endpoints as Retrofit methods, each returning an Observable of the
 * ApiResponse envelope, so success is decided by its code and not only by the HTTP status. Methods
 * marked @FormUrlEncoded send their @Field arguments as an application/x-www-form-urlencoded body.
 * @Query arguments are appended to the URL query string. Every path is relative, so it resolves
 * against the base URL of the Retrofit instance that creates this interface. Nothing is sent until
 * the returned Observable is subscribed, and each subscription makes its own request.
 */
package com.dramerix.data.net

import com.dalrerio.core.models.ApiResponse
import com.dramerix.data.model.*
import io.reactivex.Observable
import okhttp3.MultipartBody
import retrofit2.http.*

/**
 * 接口路由表：写操作为表单 POST，读操作为 GET，上传为 multipart。
 * The replacement API server reads its routes from this interface, so a path is only ever written here.
 */
interface ApiService {

    // The password is sent as a plain form field; on success, data carries the UserDetails of the
    // signed-in user.
    @FormUrlEncoded
    @POST("user/login")
    fun login(@Field("mobile") mobile: String, @Field("password") password: String): Observable<ApiResponse<UserDetails>>

    // The same UserDetails result as login, but proven by an SMS code instead of a password.
    @FormUrlEncoded
    @POST("user/smsLogin")
    fun smsLogin(@Field("mobile") mobile: String, @Field("code") smsCode: String): Observable<ApiResponse<UserDetails>>

    // The server receives type as a plain string; this interface does not constrain its values.
    @FormUrlEncoded
    @POST("sms/send")
    fun smsSend(@Field("mobile") mobile: String, @Field("type") type: String): Observable<ApiResponse<String>>

    // Registration, like the other write calls returning ApiResponse<String>, reports its outcome
    // through code and message rather than a data object.
    @FormUrlEncoded
    @POST("user/register")
    fun userRegister(@Field("mobile") mobile: String, @Field("password") password: String, @Field("code") smsCode: String): Observable<ApiResponse<String>>

    @FormUrlEncoded
    @POST("user/resetLoginPassword")
    fun resetLoginPassword(@Field("mobile") mobile: String, @Field("password") password: String, @Field("code") smsCode: String): Observable<ApiResponse<String>>

    // 当前登录用户信息
    @GET("user/info")
    fun userInfo(): Observable<ApiResponse<UserDetails>>

    @GET("banner")
    fun banner(): Observable<ApiResponse<ArrayList<Banner>>>

    // Paged lists take pageIndex and pageSize; PagingBean keeps exactly such a pair, with 1-based
    // pages and a size of 10.
    @GET("index")
    fun index(@Query("city") city: String, @Query("barType") barType: Int, @Query("pageIndex") pageIndex: Int, @Query("pageSize") pageSize: Int): Observable<ApiResponse<ArrayList<BarKTV>>>

    @GET("search")
    fun search(@Query("city") city: String, @Query("keyword") keyword: String, @Query("pageIndex") pageIndex: Int, @Query("pageSize") pageSize: Int): Observable<ApiResponse<ArrayList<BarKTV>>>

    @GET("merchant/info")
    fun getMerchantInfo(@Query("merchantId") merchantId: Int): Observable<ApiResponse<MerchantInfo>>

    @GET("merchant/coupon")
    fun merchantCoupon(@Query("merchantId") merchantId: Int, @Query("pageIndex") pageIndex: Int, @Query("pageSize") pageSize: Int): Observable<ApiResponse<ArrayList<MerchantCoupon>>>

    @FormUrlEncoded
    @POST("coupon/get")
    fun getCoupon(@Field("couponId") couponId: Int): Observable<ApiResponse<String>>

    @GET("coupon/freeHall")
    fun freeCouponHall(@Query("city") city: String): Observable<ApiResponse<FreeCouponHall>>

    @GET("coupon/details")
    fun couponDetails(@Query("couponId") couponId: Int, @Query("type") type: Int): Observable<ApiResponse<CouponDetails>>

    @GET("rule")
    fun getUseRule(@Query("key") key: String): Observable<ApiResponse<String>>

    @GET("user/index")
    fun userIndex(): Observable<ApiResponse<MyData>>

    @GET("user/coupon")
    fun userCoupon(@Query("type") type: Int, @Query("pageIndex") pageIndex: Int, @Query("pageSize") pageSize: Int): Observable<ApiResponse<ArrayList<UserCoupon>>>

    @GET("user/coupon/details")
    fun myCouponDetails(@Query("id") id: Int, @Query("type") type: Int): Observable<ApiResponse<MyCouponDetails>>

    @FormUrlEncoded
    @POST("user/update")
    fun user(@Field("nickName") nickName: String, @Field("headerImg") headerImg: String): Observable<ApiResponse<String>>

    // A @Part of type MultipartBody.Part carries its own form name and file name, so the caller
    // must build it with those, for example through MultipartBody.Part.createFormData.
    @Multipart
    @POST("file/upload")
    fun fileUpload(@Part file: MultipartBody.Part): Observable<ApiResponse<String>>

    // There are no fields, so there is no @FormUrlEncoded; Retrofit sends this POST with an empty
    // body.
    @POST("user/logout")
    fun userLogout(): Observable<ApiResponse<String>>

    @FormUrlEncoded
    @POST("vip/pay")
    fun payVIP(@Field("payPlatformType") payPlatformType: String): Observable<ApiResponse<PayVIP>>

    // Another bodiless POST; only the server's code and message come back.
    @POST("user/share")
    fun userShare(): Observable<ApiResponse<String>>

    @GET("team/info")
    fun getTeamInfo(@Query("couponId") couponId: Int): Observable<ApiResponse<TeamInfo>>

    @FormUrlEncoded
    @POST("team/open")
    fun openTeam(@Field("couponId") couponId: Int): Observable<ApiResponse<String>>
}
