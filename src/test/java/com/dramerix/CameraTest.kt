/*
 * Uses the camera fragment the way a calling fragment would. A bare Caller fragment starts it for
 * a result with request code 7 and records what comes back. The single test shoots twice. The
 * first shot runs with image decoding allowed, so a photo path returns. The second runs with
 * invalid image data refused, so the camera error path returns result code 103, no data and a
 * toast.
 */
package com.dramerix

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import com.dalrerio.basic.camera.CameraFragment
import com.dalrerio.basic.camera.JCameraView
import java.io.File
import me.yokeyword.fragmentation.SupportFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowBitmapFactory

/** The base library's camera screen, started for a result as a caller would. */
@RunWith(RobolectricTestRunner::class)
class CameraTest {

    class Caller : SupportFragment() {
        /**
         * Null until a result arrives. The shoot lambda clears it before each round, so a result
         * from the earlier round can't pass.
         */
        var result: Triple<Int, Int, Bundle?>? = null

        override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, state: Bundle?): View = FrameLayout(inflater.context)

        override fun onFragmentResult(requestCode: Int, resultCode: Int, data: Bundle?) {
            result = Triple(requestCode, resultCode, data)
        }

        fun takePhoto() = startForResult(CameraFragment.newInstance(7, JCameraView.BUTTON_STATE_ONLY_CAPTURE), 7)
    }

    private fun View.find(text: String): View? = when {
        this is TextView && this.text.toString() == text -> this
        // Depth-first search that returns the first TextView whose text matches exactly.
        this is ViewGroup -> (0 until childCount).firstNotNullOfOrNull { getChildAt(it).find(text) }
        else -> null
    }

    @Test
    fun tapReturnsPhotoPathAndCameraErrorReturns103() {
        val a = launch()
        val caller = Caller()
        a.start(caller)
        // Each round opens the camera, taps the button labelled 拍照, waits for Caller to be on top
        // again and returns its recorded result.
        val shoot = {
            caller.result = null
            caller.takePhoto()
            a.waitForTop<CameraFragment>().requireView().find("拍照")!!.performClick()
            a.waitForTop<Caller>()
            caller.result!!
        }

        // Robolectric's camera hands placeholder bytes, which legacy graphics decode as a picture
        val (request, code, data) = shoot()
        assertEquals(7 to 7, request to code)
        // A successful shot puts the saved file's path under the key path, and the file must not
        // be empty.
        assertTrue(File(data!!.getString("path")!!).length() > 0)

        // bytes that are no image: the view reports a camera error
        ShadowBitmapFactory.setAllowInvalidImageData(false)
        val (request2, code2, data2) = shoot()
        // The error round keeps request code 7 but returns result code 103 with no bundle.
        assertEquals(7 to 103, request2 to code2)
        assertNull(data2)
        assertEquals("camera error", latestToast())
    }
}
