/*
 * Shows a full-screen, portrait camera screen built on JCameraView and hands the captured photo or
 * video back to the fragment that opened it. The fragment registers itself as the view's error and
 * capture listener, so JCameraView drives it through onError, captureSuccess and recordSuccess.
 * The mode and requestCode values, read from the arguments in parseArguments, set the view's
 * features and the key the result is returned under. Each success path saves an image, puts its
 * path (and for video the video URL) in a Bundle, calls setFragmentResult and then pops itself.
 */
package com.dalrerio.basic.camera

import android.content.Intent
import android.content.pm.ActivityInfo
import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.View
import android.view.WindowManager
import com.dalrerio.basic.R
import com.dalrerio.basic.camera.listener.ClickListener
import com.dalrerio.basic.camera.listener.ErrorListener
import com.dalrerio.basic.camera.listener.JCameraListener
import com.dalrerio.basic.camera.util.FileUtil
import com.dalrerio.basic.ui.CommonFragment
import com.dalrerio.core.ext.showToast
import java.io.File
import me.yokeyword.fragmentation.anim.FragmentAnimator

class CameraFragment : CommonFragment(), ErrorListener, JCameraListener {

	/**
	 * Both defaults match newInstance's defaults and are overwritten by parseArguments.
	 */
	private var mode = JCameraView.BUTTON_STATE_BOTH
	private var requestCode = 101

	companion object {
		/**
		 * Packs both values into the arguments Bundle under the exact keys parseArguments reads
		 * back.
		 */
		fun newInstance(requestCode: Int = 101, mode: Int = JCameraView.BUTTON_STATE_BOTH): CameraFragment {
			val fragment = CameraFragment()
			val arguments = Bundle()
			arguments.putInt("requestCode", requestCode)
			arguments.putInt("mode", mode)
			fragment.arguments = arguments
			return fragment
		}
	}

	override fun initializedData() {

	}

	override fun initializedView(savedInstanceState: Bundle?) {
		view!!.findViewById<JCameraView>(R.id.mJCameraView)
			.setSaveVideoPath(FileUtil.getStoragePath())
		view!!.findViewById<JCameraView>(R.id.mJCameraView)
			.setFeatures(mode)
		view!!.findViewById<JCameraView>(R.id.mJCameraView).setTip("轻触拍照,长按摄像")
		view!!.findViewById<JCameraView>(R.id.mJCameraView).setMediaQuality(1600000)
		view!!.findViewById<JCameraView>(R.id.mJCameraView).setErrorLisenter(this)
		view!!.findViewById<JCameraView>(R.id.mJCameraView).setJCameraLisenter(this)

		// The left button closes the screen without setting any result.
		view!!.findViewById<JCameraView>(R.id.mJCameraView).setLeftClickListener(object : ClickListener {
			override fun onClick() {
				pop()
			}
		})
		view!!.findViewById<JCameraView>(R.id.mJCameraView).setRightClickListener(object : ClickListener {
			override fun onClick() {
				showToast(this@CameraFragment, "我是空的")
			}
		})
	}

	override fun parseArguments(extras: Bundle?) {
		// Fails with a null-pointer error if no arguments were attached, so create the fragment
		// through newInstance; Bundle.getInt yields 0 for a missing key.
		mode = extras!!.getInt("mode")
		requestCode = extras.getInt("requestCode")
	}

	override fun onActivityCreated(savedInstanceState: Bundle?) {
		// The flags and orientation are set on the host activity before super runs; onDestroyView
		// clears only the full-screen flag.
		hostActivity.window.setFlags(
			WindowManager.LayoutParams.FLAG_FULLSCREEN,
			WindowManager.LayoutParams.FLAG_FULLSCREEN
		)
		hostActivity.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
		super.onActivityCreated(savedInstanceState)
	}

	override fun getRootViewLayoutId(): Int {
		return R.layout.basic_camera_layout
	}

	override fun onCreateFragmentAnimator(): FragmentAnimator {
		return FragmentAnimator(0, 0)
	}

	override fun onClick(v: View?) {

	}

	override fun onDestroyView() {
		super.onDestroyView()
		hostActivity.window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
	}

	override fun onResume() {
		super.onResume()
		// The camera view is resumed and paused together with the fragment, each time after the
		// superclass call.
		view!!.findViewById<JCameraView>(R.id.mJCameraView)?.onResume()
	}

	override fun onPause() {
		super.onPause()
		view!!.findViewById<JCameraView>(R.id.mJCameraView)?.onPause()
	}

	override fun onError() {
		Log.i("feedel", "camera error")
		showToast(this, "camera error")
		// Camera failures are reported under code 103 with a null bundle, not under requestCode,
		// so callers can tell them apart.
		setFragmentResult(103, null)
		pop()
	}

	override fun audioPermissionError() {
		showToast(this, "视频录制需要录音权限哦")
	}

	override fun captureSuccess(bitmap: Bitmap?) {
		//返回图片
		if (bitmap != null) {
			// The saved file is announced to the media scanner so it appears in media listings;
			// when bitmap is null nothing is returned and the screen stays open.
			val path = FileUtil.saveBitmap(bitmap)
			hostActivity.sendBroadcast(
				Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(File(path)))
			)
			val bundle = Bundle()
			bundle.putString("path", path)
			setFragmentResult(requestCode, bundle)
			pop()
		}
	}

	override fun recordSuccess(url: String?, firstFrame: Bitmap?) {
		//获取视频路径
		if (firstFrame != null) {
			// For a video, the returned "path" is the saved first frame, and "videoUrl" carries
			// the url given by JCameraView.
			val path = FileUtil.saveBitmap(firstFrame)
			val bundle = Bundle()
			bundle.putString("path", path)
			bundle.putString("videoUrl", url)
			setFragmentResult(requestCode, bundle)
			pop()
		}
	}

}
