package com.dramerix.utils.citypicker.adapter

import com.dramerix.utils.citypicker.model.City

interface OnPickListener {
    /** 选中城市，position 为列表中的位置（0 为定位城市） */
    fun onPick(position: Int, data: City)

    fun onCancel()

    /** 定位失败时点击定位城市一栏，请求重新定位 */
    fun onLocate()
}
