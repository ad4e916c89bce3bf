/*
 * Record holding a version name, a path, and integer status, flag and type codes; every parameter
 * has a default, so it can be built with no arguments.
 */
package com.dramerix.data.model

data class Data(val createDate: String? = "", val delFlag: Int? = 0, val forceStatus: Int? = 0, val id: Int? = 0, val path: String? = "", val remark: String? = "", val status: Int? = 0, val type: Int? = 0, val appType: Int? = 0, val updateDate: String? = "", val versionName: String? = "")
