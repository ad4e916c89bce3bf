/*
 * Immutable record whose seven nullable fields all have defaults, so any of them can be left out.
 */
package com.dramerix.data.model

data class Banner(
    val createDate: String? = "",
    val delFlag: Int? = 0,
    val id: Int? = 0,
    val img: String? = "",
    val link: String? = "",
    val remark: String? = "",
    val updateDate: String? = ""
)
