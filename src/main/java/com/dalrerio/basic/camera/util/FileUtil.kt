package com.dalrerio.basic.camera.util

import android.graphics.Bitmap
import com.dalrerio.core.app.Spirit
import java.io.File
import java.io.FileOutputStream

/**
 * Where the camera screen keeps its photos and videos: the app's external files folder, or its
 * files folder when there is no external storage.
 */
object FileUtil {

	@JvmStatic
	fun getStoragePath(): String {
		val context = Spirit.applicationContext
		val dir = File(context.getExternalFilesDir(null) ?: context.filesDir, "camera")
		dir.mkdirs()
		return dir.absolutePath
	}

	/**
	 * Saves the bitmap as a JPEG named by the time and returns its path.
	 */
	@JvmStatic
	fun saveBitmap(bitmap: Bitmap): String {
		val file = File(getStoragePath(), "picture_${System.currentTimeMillis()}.jpg")
		FileOutputStream(file).use { bitmap.compress(Bitmap.CompressFormat.JPEG, 90, it) }
		return file.absolutePath
	}
}
