package com.dalrerio.core.models

/**
 * The server's JSON envelope {"code":..,"message":..,"data":..}; code 0 means success.
 */
class ApiResponse<out T>(val code: Int = 0, val message: String? = null, val data: T? = null) {

    // Readable both as a property and as a call, so the JVM getter of the property gets another name.
    @get:JvmName("isSuccessfulProperty")
    val isSuccessful: Boolean
        get() = code == 0

    fun isSuccessful(): Boolean = code == 0

    override fun toString(): String = "ApiResponse(code=$code, message=$message, data=$data)"
}
