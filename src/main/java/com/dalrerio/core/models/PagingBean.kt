package com.dalrerio.core.models

/**
 * Paging state of a list: pages are 1-based.
 */
class PagingBean {
    var mPageIndex: Int = 1
    val mPageSize: Int = 10

    fun addIndex() {
        mPageIndex++
    }
}
