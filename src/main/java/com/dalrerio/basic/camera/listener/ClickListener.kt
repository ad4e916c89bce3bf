package com.dalrerio.basic.camera.listener

/**
 * A click on one of the camera screen's side buttons.
 */
interface ClickListener {

	fun onClick()
}
