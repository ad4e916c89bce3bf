/*
 * Loads URLs into image views through Glide bound to a fragment, so Glide stops the request with
 * that fragment's lifecycle. Each method returns early when the fragment has no context.
 */
package com.dramerix.utils

import android.widget.ImageView
import androidx.fragment.app.Fragment
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.dramerix.R

/**
 * Glide 图片加载，请求随 fragment 的生命周期取消。fragment 未附加到 activity 时不加载。
 */
object ImageLoaderUtils {

    fun loadImage(fragment: Fragment, url: String?, imageView: ImageView) {
        // Glide.with(fragment) rejects a fragment that is not attached, so this check prevents an
        // exception on late callbacks.
        if (fragment.context == null) {
            return
        }
        Glide.with(fragment).load(url).into(imageView)
    }

    /**
     * 加载中和加载失败（含空地址）时显示默认图
     */
    fun loadImageDEmpty(fragment: Fragment, url: String?, imageView: ImageView) {
        if (fragment.context == null) {
            return
        }
        // The same mipmap serves as both placeholder and error image; a null url goes to the error
        // image.
        Glide.with(fragment)
            .load(url)
            .apply(RequestOptions().placeholder(R.mipmap.default_banner).error(R.mipmap.default_banner))
            .into(imageView)
    }
}
