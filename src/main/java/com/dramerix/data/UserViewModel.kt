/*
 * Holds the signed-in user for the UI. userDetails starts from the JSON stored in
 * SharedPreferences, and a preference listener reloads it whenever the companion writes or clears
 * that store, so writes made without a view model still reach observers. fetchUser refreshes it
 * from the server. Every call needs Spirit.init first.
 */
package com.dramerix.data

import android.content.Context
import android.content.SharedPreferences
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.dalrerio.basic.net.CustomResourceObserver
import com.dalrerio.core.app.Spirit
import com.dalrerio.core.models.ApiResponse
import com.dramerix.data.model.LocationInfo
import com.dramerix.data.model.UserDetails
import com.google.gson.Gson
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable

/**
 * 用户信息：token 与用户详情保存在 SharedPreferences "user" 中，重启后仍然有效。
 * Activity-scoped; the static side is used where no activity is at hand (interceptor, login pages).
 */
class UserViewModel : ViewModel() {

    /**
     * Read synchronously at construction, so a stored user is visible before any request is made.
     */
    private val mUserDetails = MutableLiveData<UserDetails?>(storedUserDetails())
    private val mLocationInfo = MutableLiveData<LocationInfo?>()
    private val mDisposables = CompositeDisposable()

    // Keeps userDetails in step with saveUserDetails()/clear() made through the companion (login, logout).
    private val mPrefsListener = SharedPreferences.OnSharedPreferenceChangeListener { _, key ->
        if (key == null || key == KEY_DETAILS) mUserDetails.postValue(storedUserDetails())
    }

    /**
     * SharedPreferences keeps listeners only weakly, so the field holds this one, and onCleared
     * unregisters it; a null key, which newer Android versions send on clear(), also triggers a
     * reload.
     */
    init {
        prefs().registerOnSharedPreferenceChangeListener(mPrefsListener)
    }

    val userDetails: LiveData<UserDetails?>
        get() = mUserDetails

    val userDetailsValue: UserDetails?
        get() = mUserDetails.value

    /**
     * Asks the server for the current user. A successful answer is stored and also updates
     * userDetails; every answer that reaches onSuccess is emitted, other codes are handled
     * (toast, 401 logout) by CustomResourceObserver.
     */
    fun fetchUser(): LiveData<ApiResponse<UserDetails>> {
        val result = MutableLiveData<ApiResponse<UserDetails>>()
        mDisposables.add(DataManager.ins.userInfo()
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeWith(object : CustomResourceObserver<ApiResponse<UserDetails>>(null) {
                override fun onSuccess(t: ApiResponse<UserDetails>) {
                    if (t.isSuccessful && t.data != null) {
                        saveUserDetails(t.data)
                        // Set directly so observers update at once; the listener's later post
                        // carries the same stored value.
                        mUserDetails.value = t.data
                    }
                    // Unsuccessful codes are emitted too; onFailure emits nothing, so result then
                    // stays empty.
                    result.value = t
                }

                override fun onFailure(errorCode: Int, msg: String) {}
            }))
        return result
    }

    fun setLocationInfo(info: LocationInfo) {
        mLocationInfo.value = info
    }

    fun getLocationInfoValue(): LocationInfo? = mLocationInfo.value

    override fun onCleared() {
        prefs().unregisterOnSharedPreferenceChangeListener(mPrefsListener)
        mDisposables.clear()
    }

    companion object {
        private const val PREFS = "user"
        private const val KEY_TOKEN = "token"
        private const val KEY_DETAILS = "userDetails"

        private fun prefs(): SharedPreferences =
            Spirit.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

        /**
         * Logged in means a non-empty stored token; the stored details are not checked.
         */
        @JvmStatic
        fun isLogin(): Boolean = !getToken().isNullOrEmpty()

        @JvmStatic
        fun getToken(): String? = prefs().getString(KEY_TOKEN, null)

        @JvmStatic
        fun saveTokenInfo(token: String) {
            // apply updates the in-memory store at once and writes to disk in the background.
            prefs().edit().putString(KEY_TOKEN, token).apply()
        }

        @JvmStatic
        fun saveUserDetails(details: UserDetails?) {
            // Null details write null, which SharedPreferences treats as removing the key.
            prefs().edit().putString(KEY_DETAILS, details?.let { Gson().toJson(it) }).apply()
        }

        private fun storedUserDetails(): UserDetails? =
            prefs().getString(KEY_DETAILS, null)?.let {
                try {
                    // Unreadable or outdated JSON yields null instead of an exception.
                    Gson().fromJson(it, UserDetails::class.java)
                } catch (e: Exception) {
                    null
                }
            }

        /** 退出登录：清除本地的 token 与用户信息 */
        @JvmStatic
        fun clear() {
            // Drops the token and the details together; the listener then sets userDetails to
            // null.
            prefs().edit().clear().apply()
        }
    }
}
