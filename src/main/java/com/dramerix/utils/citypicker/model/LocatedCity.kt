package com.dramerix.utils.citypicker.model

/**
 * 当前定位到的城市，未定位到时 name 为空字符串
 */
class LocatedCity(name: String?, province: String?, code: String?) : City(name ?: "", province ?: "", "定位城市", code ?: "")
