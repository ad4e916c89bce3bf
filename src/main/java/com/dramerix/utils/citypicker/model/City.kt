package com.dramerix.utils.citypicker.model

open class City(val name: String, val province: String, val pinyin: String?, val code: String)
