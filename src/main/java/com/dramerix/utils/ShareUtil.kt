/*
 * Shares a bitmap through the WeChat SDK API object that EWXPay.INS provides, either to the
 * timeline or to a chat depending on the scene. Both public methods go through shareImage, which
 * checks the installation, wraps the image with a thumbnail and sends the request.
 */
package com.dramerix.utils

import android.app.Activity
import android.graphics.Bitmap
import android.widget.Toast
import com.prilaria.pay.wechat.EWXPay
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX
import com.tencent.mm.opensdk.modelmsg.WXImageObject
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage
import java.io.ByteArrayOutputStream

/**
 * 通过微信 SDK 分享图片。只负责发出请求，不关心分享结果；未安装微信时提示并不发送。
 */
object ShareUtil {
    /**
     * This is the thumbnail width in pixels; the height follows from the image's aspect ratio.
     */
    private const val THUMB_SIZE = 150

    /** 分享到朋友圈 */
    fun shareImageToWechat(bitmap: Bitmap, activity: Activity) {
        shareImage(bitmap, activity, SendMessageToWX.Req.WXSceneTimeline)
    }

    /** 分享给微信好友 */
    fun shareImageToWechatFriends(bitmap: Bitmap, activity: Activity) {
        shareImage(bitmap, activity, SendMessageToWX.Req.WXSceneSession)
    }

    private fun shareImage(bitmap: Bitmap, activity: Activity, scene: Int) {
        val api = EWXPay.INS.getWXApi()
        if (!api.isWXAppInstalled) {
            Toast.makeText(activity, "您还没有安装微信客户端", Toast.LENGTH_SHORT).show()
            return
        }
        val message = WXMediaMessage(WXImageObject(bitmap))
        message.thumbData = thumbData(bitmap)
        val req = SendMessageToWX.Req()
        // The transaction string is made unique per call by the timestamp, so a reply can be
        // matched to its request.
        req.transaction = "img" + System.currentTimeMillis()
        req.message = message
        req.scene = scene
        api.sendReq(req)
    }

    /** 缩略图：宽 150 像素的 JPEG（微信要求小于 32KB） */
    private fun thumbData(bitmap: Bitmap): ByteArray {
        // The height keeps the aspect ratio, so 600x400 gives 150*400/600 = 100. Using Long keeps
        // the product from overflowing, and both coerceAtLeast(1) calls guard a zero width and a
        // height that rounds to 0, such as 3000x1.
        val height = (THUMB_SIZE.toLong() * bitmap.height / bitmap.width.coerceAtLeast(1)).toInt().coerceAtLeast(1)
        val thumb = Bitmap.createScaledBitmap(bitmap, THUMB_SIZE, height, true)
        val out = ByteArrayOutputStream()
        thumb.compress(Bitmap.CompressFormat.JPEG, 80, out)
        // createScaledBitmap can return the source itself when the size is unchanged, and
        // recycling it then would destroy the caller's bitmap.
        if (thumb != bitmap) {
            thumb.recycle()
        }
        return out.toByteArray()
    }
}
