package com.dalrerio.core.models

/**
 * The server's JSON envelope {"code":..,"message":..,"data":..}; code 0 means success.
 */
class ApiResponse<out T>(val code: Int = 0, val message: String? = null, val data: T? = null) {

    val isSuccessful: Boolean
        get() = code == 0

    override fun toString(): String = "ApiResponse(code=$code, message=$message, data=$data)"
}
