/*
 * Drives a camera screen on the legacy Camera API. onResume opens the camera and starts the
 * preview, attaching the display either at once or later in surfaceCreated. onPause stops any
 * recording and releases the camera. A tap on the shutter takes a photo, and a long press starts a
 * video that a touch listener stops on finger up, as far as features allows. Results and failures
 * go to the listeners set through the setters.
 */
package com.dalrerio.basic.camera

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.BitmapFactory
import android.graphics.Color
import android.hardware.Camera
import android.media.MediaMetadataRetriever
import android.media.MediaRecorder
import android.util.AttributeSet
import android.view.Gravity
import android.view.MotionEvent
import android.view.SurfaceHolder
import android.view.SurfaceView
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import com.dalrerio.basic.camera.listener.ClickListener
import com.dalrerio.basic.camera.listener.ErrorListener
import com.dalrerio.basic.camera.listener.JCameraListener
import java.io.File

/**
 * Camera screen view over the platform camera: a preview, a tip, and a bottom row with a back
 * button, the shutter (tap takes a photo, long press records a video while held) and a right
 * button. The features value says which of the two the shutter offers.
 */
@Suppress("DEPRECATION")
class JCameraView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
	FrameLayout(context, attrs), SurfaceHolder.Callback {

	companion object {
		/**
		 * features blocks photos only when it equals BUTTON_STATE_ONLY_RECORDER, and videos only
		 * when it equals BUTTON_STATE_ONLY_CAPTURE; any other value allows both.
		 */
		const val BUTTON_STATE_ONLY_CAPTURE = 257
		const val BUTTON_STATE_ONLY_RECORDER = 258
		const val BUTTON_STATE_BOTH = 259
	}

	private val preview = SurfaceView(context)
	private val tipView = TextView(context)
	private val captureButton = TextView(context)
	private val leftButton = TextView(context)
	private val rightButton = TextView(context)
	private var camera: Camera? = null
	/**
	 * Non-null exactly while a recording runs, which tells the touch listener and onPause that
	 * stopRecord is due.
	 */
	private var recorder: MediaRecorder? = null
	private var videoFile: File? = null
	private var features = BUTTON_STATE_BOTH
	private var saveVideoPath: String = context.cacheDir.absolutePath
	/**
	 * Video bit rate in bits per second, passed to setVideoEncodingBitRate.
	 */
	private var mediaQuality = 1600000
	private var errorListener: ErrorListener? = null
	private var jCameraListener: JCameraListener? = null
	private var leftClickListener: ClickListener? = null
	private var rightClickListener: ClickListener? = null

	init {
		setBackgroundColor(Color.BLACK)
		addView(preview, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
		preview.holder.addCallback(this)
		tipView.setTextColor(Color.WHITE)
		addView(tipView, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER))
		val bar = LinearLayout(context)
		bar.gravity = Gravity.CENTER
		for ((button, text) in listOf(leftButton to "返回", captureButton to "拍照", rightButton to "更多")) {
			button.text = text
			button.setTextColor(Color.WHITE)
			button.gravity = Gravity.CENTER
			button.setPadding(40, 40, 40, 40)
			bar.addView(button, LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f))
		}
		captureButton.setBackgroundColor(Color.DKGRAY)
		addView(bar, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.BOTTOM))
		leftButton.setOnClickListener { leftClickListener?.onClick() }
		rightButton.setOnClickListener { rightClickListener?.onClick() }
		captureButton.setOnClickListener { if (features != BUTTON_STATE_ONLY_RECORDER) takePicture() }
		// Returning true consumes the long press, so no photo follows on release; startRecord
		// returns false only when there is no camera, and false here lets the tap run.
		captureButton.setOnLongClickListener { features != BUTTON_STATE_ONLY_CAPTURE && startRecord() }
		// Returns false so click and long-click detection still receive every event.
		captureButton.setOnTouchListener { _, event ->
			if (event.action == MotionEvent.ACTION_UP && recorder != null) stopRecord()
			false
		}
	}

	fun setSaveVideoPath(path: String) {
		saveVideoPath = path
	}

	fun setFeatures(state: Int) {
		features = state
	}

	fun setTip(tip: String) {
		tipView.text = tip
	}

	fun setMediaQuality(quality: Int) {
		mediaQuality = quality
	}

	fun setErrorLisenter(listener: ErrorListener) {
		errorListener = listener
	}

	fun setJCameraLisenter(listener: JCameraListener) {
		jCameraListener = listener
	}

	fun setLeftClickListener(listener: ClickListener) {
		leftClickListener = listener
	}

	fun setRightClickListener(listener: ClickListener) {
		rightClickListener = listener
	}

	/**
	 * Opens the camera and starts the preview; a camera that can't be opened is an error.
	 */
	fun onResume() {
		if (camera != null) return
		// Camera.open throws when the camera is busy or missing; that case becomes null and is
		// reported through onError.
		camera = try {
			Camera.open()
		} catch (e: RuntimeException) {
			null
		}
		val opened = camera
		if (opened == null) {
			errorListener?.onError()
			return
		}
		// When there is no valid surface yet, surfaceCreated attaches the display and starts the
		// preview again.
		if (preview.holder.surface?.isValid == true) opened.setPreviewDisplay(preview.holder)
		opened.startPreview()
	}

	fun onPause() {
		// The recorder holds the unlocked camera, so recording is stopped before the camera is
		// released.
		if (recorder != null) stopRecord()
		camera?.stopPreview()
		camera?.release()
		camera = null
	}

	private fun takePicture() {
		val current = camera ?: return
		// Only the JPEG callback is set; missing or undecodable data goes to onError instead of
		// captureSuccess.
		current.takePicture(null, null) { data, _ ->
			val bitmap = data?.let { BitmapFactory.decodeByteArray(it, 0, it.size) }
			if (bitmap == null) errorListener?.onError() else jCameraListener?.captureSuccess(bitmap)
		}
	}

	@SuppressLint("MissingPermission")
	private fun startRecord(): Boolean {
		val current = camera ?: return false
		// Without the audio permission nothing is recorded, yet true is returned so the press
		// still counts as handled.
		if (context.checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
			errorListener?.audioPermissionError()
			return true
		}
		val file = File(saveVideoPath, "video_${System.currentTimeMillis()}.mp4")
		// MediaRecorder.setCamera needs an unlocked camera; stopRecord locks it again.
		current.unlock()
		recorder = MediaRecorder().apply {
			// The call order follows MediaRecorder's state machine: sources, then output format,
			// then encoders, bit rate and file, then prepare and start.
			setCamera(current)
			setAudioSource(MediaRecorder.AudioSource.CAMCORDER)
			setVideoSource(MediaRecorder.VideoSource.CAMERA)
			setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
			setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
			setVideoEncoder(MediaRecorder.VideoEncoder.H264)
			setVideoEncodingBitRate(mediaQuality)
			setOutputFile(file.absolutePath)
			prepare()
			start()
		}
		videoFile = file
		captureButton.text = "录制中"
		return true
	}

	private fun stopRecord() {
		recorder?.run {
			stop()
			release()
		}
		recorder = null
		// Takes the camera back from the recorder so the preview and photos work again.
		camera?.lock()
		captureButton.text = "拍照"
		val file = videoFile ?: return
		// The frame at time 0 serves as the thumbnail; if the retriever fails, the frame is null
		// and the path is still reported.
		val firstFrame = try {
			MediaMetadataRetriever().run {
				setDataSource(file.absolutePath)
				getFrameAtTime(0).also { release() }
			}
		} catch (e: RuntimeException) {
			null
		}
		jCameraListener?.recordSuccess(file.absolutePath, firstFrame)
	}

	override fun surfaceCreated(holder: SurfaceHolder) {
		camera?.run {
			setPreviewDisplay(holder)
			startPreview()
		}
	}

	override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) {
	}

	override fun surfaceDestroyed(holder: SurfaceHolder) {
		// Only the preview stops; the camera stays open until onPause.
		camera?.stopPreview()
	}
}
