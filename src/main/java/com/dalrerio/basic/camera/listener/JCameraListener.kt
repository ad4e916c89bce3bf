package com.dalrerio.basic.camera.listener

import android.graphics.Bitmap

/**
 * A photo was taken, or a video was recorded to url with its first frame.
 */
interface JCameraListener {

	fun captureSuccess(bitmap: Bitmap?)

	fun recordSuccess(url: String?, firstFrame: Bitmap?)
}
