package com.dramerix.utils.gloading

import android.content.Context
import android.graphics.Color
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.ProgressBar
import android.widget.TextView
import com.billy.android.loading.Gloading

/**
 * 全局的加载状态视图：加载中为进度圈，无数据为文字，加载失败为可点击重试的文字。
 * 视图在代码中创建，同一状态的视图复用。
 */
class GlobalAdapter : Gloading.Adapter {

    override fun getView(holder: Gloading.Holder, convertView: View?, status: Int): View? {
        if (convertView != null) {
            return convertView
        }
        val context = holder.context
        return when (status) {
            Gloading.STATUS_LOADING -> FrameLayout(context).apply {
                addView(
                    ProgressBar(context),
                    FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER)
                )
            }
            Gloading.STATUS_EMPTY_DATA -> createText(context, "暂无数据")
            Gloading.STATUS_LOAD_FAILED -> createText(context, "加载失败，点击重试").apply {
                setOnClickListener { holder.retryTask?.run() }
            }
            else -> null
        }
    }

    private fun createText(context: Context, text: String): TextView {
        return TextView(context).apply {
            this.text = text
            gravity = Gravity.CENTER
            textSize = 14f
            setTextColor(Color.parseColor("#999999"))
        }
    }
}
