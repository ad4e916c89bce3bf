/*
 * Mutable location record holding nullable coordinates together with city, province and city code
 * text.
 */
package com.dramerix.data.model

data class LocationInfo(
    var latitude:Double? = 0.0, //纬度 数据
    var longitude:Double? = 0.0,//经度 数据
    var city_location:String? = "",
    var province_location:String? = "",
    var cityCode:String?=""
)
