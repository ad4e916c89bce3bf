package com.dalrerio.basic.camera.listener

/**
 * The camera could not be opened or used, or recording lacks the audio permission.
 */
interface ErrorListener {

	fun onError()

	fun audioPermissionError()
}
