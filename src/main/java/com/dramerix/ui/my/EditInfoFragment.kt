/*
 * Lets the user change their avatar and nickname and save both to the server. After lazy init, the
 * user fetched through the activity-scoped UserViewModel fills the avatar image and the nickname
 * field, and also seeds imgPath. Tapping the avatar opens a single-image picker. The picked,
 * compressed file is shown at once and uploaded, and the path the server returns replaces imgPath.
 * Tapping save checks both values, sends the trimmed nickname with imgPath, and on success
 * refreshes the shared user data and leaves the page.
 */
package com.dramerix.ui.my

import android.app.Activity.RESULT_OK
import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import com.bumptech.glide.Glide
import com.dalrerio.basic.net.CustomResourceObserver
import com.dalrerio.basic.ui.CommonFragment
import com.dalrerio.core.ext.isEmpty
import com.dalrerio.core.ext.showToast
import com.dalrerio.core.models.ApiResponse
import com.dramerix.R
import com.dramerix.data.DataManager
import com.dramerix.data.UserViewModel
import com.dramerix.utils.ImageLoaderUtils
import com.luck.picture.lib.PictureSelector
import com.luck.picture.lib.config.PictureConfig
import com.luck.picture.lib.config.PictureMimeType
import com.ruffian.library.widget.RImageView
import io.reactivex.android.schedulers.AndroidSchedulers
import java.io.File
import okhttp3.MediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody

class EditInfoFragment : CommonFragment() {

    companion object {
        fun newInstance(): EditInfoFragment {
            return EditInfoFragment()
        }
    }

    /**
     * Holds the avatar value that user() sends. It starts empty, is seeded from the fetched
     * headerImg, and is replaced only by a successful upload's returned data. Picking a photo
     * alone never changes it.
     */
    private var imgPath: String? = ""

    override fun getRootViewLayoutId() = R.layout.fragment_edit_info

    override fun isStatusBarDarkFont() = true

    override fun initializedView(savedInstanceState: Bundle?) {
        requireView().findViewById<ImageView>(R.id.iv_backward).setOnClickListener { pop() }
        requireView().findViewById<TextView>(R.id.tv_title).text = "编辑资料"

        requireView().findViewById<TextView>(R.id.tv_forward).visibility = View.VISIBLE
        requireView().findViewById<TextView>(R.id.tv_forward).text = "保存"
        // The title bar's forward button doubles as the save button.
        requireView().findViewById<TextView>(R.id.tv_forward).setOnClickListener { user() }
        requireView().findViewById<RImageView>(R.id.iv_avatar).setOnClickListener(this)
    }

    override fun initializedData() {}

    override fun onClick(v: View?) {
        if (v!!.id == R.id.iv_avatar) {
            selectPhoto()
        }
    }

    override fun parseArguments(args: Bundle?) {}

    override fun onLazyInitView(savedInstanceState: Bundle?) {
        super.onLazyInitView(savedInstanceState)
        // The ViewModel is scoped to the host activity, so this page and user() reach the same
        // instance that other pages of that activity use.
        val model = ViewModelProviders.of(_mActivity).get(UserViewModel::class.java)
        model.fetchUser().observe(this, Observer { response ->
            if (response != null && response.isSuccessful) {
                val userDetails = response.data
                if (userDetails != null) {
                    // Seeding imgPath here lets a user save a nickname change without picking a
                    // new avatar.
                    imgPath = userDetails.headerImg
                    ImageLoaderUtils.loadImage(
                        this,
                        userDetails.headerImg,
                        requireView().findViewById<RImageView>(R.id.iv_avatar)
                    )
                    requireView().findViewById<EditText>(R.id.edt_nickname).setText(userDetails.nickName)
                }
            }
        })
    }

    /**
     * The picker allows exactly one image and compresses it. Its result comes back through
     * onActivityResult under PictureConfig.CHOOSE_REQUEST.
     */
    private fun selectPhoto() {
        PictureSelector.create(this)
            .openGallery(PictureMimeType.ofImage())// 全部.PictureMimeType.ofAll()、图片.ofImage()、视频.ofVideo()、音频.ofAudio()
            .theme(R.style.picture_white_style) // 主题样式设置
            .maxSelectNum(1)// 最大图片选择数量 int
            .minSelectNum(1)// 最小选择数量 int
            .selectionMode(PictureConfig.SINGLE) // 多选 or 单选 PictureConfig.SINGLE PictureConfig.MULTIPLE
            .previewImage(true)// 是否可预览图片 true or false
            .isCamera(true)// 是否显示拍照按钮 true or false
            .compress(true)// 是否压缩 true or false
            .glideOverride(160, 160)// int glide 加载宽高，越小图片列表越流畅
            .previewEggs(true)// 预览图片时 是否增强左右滑动图片体验(图片滑动一半即可看到上一张是否选中)
            .isGif(false)// 是否显示gif图片 true or false
            .openClickSound(false)// 是否开启点击声音 true or false
            .forResult(PictureConfig.CHOOSE_REQUEST)//结果回调onActivityResult code
    }

    /**
     * Only PictureConfig.CHOOSE_REQUEST is handled here, so it must match the code passed to
     * forResult in selectPhoto().
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode == RESULT_OK) {
            // The picker returns a list, but with maxSelectNum(1) only index 0 is read.
            val selectList = PictureSelector.obtainMultipleResult(data)
            when (requestCode) {
                PictureConfig.CHOOSE_REQUEST -> {
                    val imageView = findViewById<RImageView>(R.id.iv_avatar)
                    Glide.with(this)
                        .asBitmap()
                        .load(File(selectList!![0].compressPath))
                        .into(imageView)

                    // The upload starts right after the local preview. The preview does not wait
                    // for it, so the image shown can differ from imgPath until the upload
                    // succeeds.
                    uploadImg(File(selectList[0].compressPath))
                }
            }
        }
    }

    private fun uploadImg(file: File) {
        // The file is sent as multipart form field "file" under its own file name.
        val fileBody = RequestBody.create(MediaType.parse("image/*"), file)

        val filePart = MultipartBody.Part.createFormData("file", file.name, fileBody)

        showLoadingDialog()
        addDisposable(DataManager.ins
            .fileUpload(filePart)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeWith(object : CustomResourceObserver<ApiResponse<String>>(this) {
                override fun onSuccess(t: ApiResponse<String>) {
                    if (t.isSuccessful) {
                        // On an unsuccessful response imgPath keeps its previous value, so a later
                        // save sends the old avatar.
                        imgPath = t.data!!
                    }
                }

                override fun onFailure(errorCode: Int, msg: String) {

                }
            }))
    }

    private fun user() {
        // The avatar is checked before the nickname, so only the first missing value is reported.
        if (TextUtils.isEmpty(imgPath)) {
            showToast("请上传头像")
            return
        }

        if (requireView().findViewById<EditText>(R.id.edt_nickname).isEmpty()) {
            showToast("请填写昵称")
            return
        }

        showLoadingDialog()
        addDisposable(DataManager.ins
            .user(
                requireView().findViewById<EditText>(R.id.edt_nickname).text.toString().trim(),
                imgPath!!
            )
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeWith(object : CustomResourceObserver<ApiResponse<String>>(this) {
                override fun onSuccess(t: ApiResponse<String>) {
                    if (t.isSuccessful) {
                        // The activity's cached details are fetched again, so pages that show them stay in step.
                        ViewModelProviders.of(_mActivity).get(UserViewModel::class.java).fetchUser()
                        pop()
                    }
                    // The server's message is shown whether or not the save succeeded.
                    showToast(t.message)
                }

                override fun onFailure(errorCode: Int, msg: String) {

                }
            }))
    }
}
