/*
 * Shows one group-seat coupon's team screen: three horizontal rows of member avatars, a status
 * line that can hold a live countdown, a coupon header, reward rules and a QR code of a share URL
 * that carries the coupon id. The coupon id comes in through the arguments. initializedView then
 * wires the three lists and the invite button, and onLazyInitView or a pull-to-refresh calls
 * getData, which fetches team info and redraws every section from it. A status of 1 starts a
 * once-per-second Rx countdown, and when it completes the screen switches to its ended state.
 * Tapping invite asks for storage permission and opens a share sheet; the chosen way first calls
 * openTeam and then shares a bitmap of the content layout.
 */
package com.dramerix.ui.my

import android.Manifest
import android.graphics.Color
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.blankj.utilcode.util.ImageUtils
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.dalrerio.basic.net.CustomResourceObserver
import com.dalrerio.basic.ui.CommonFragment
import com.dalrerio.core.ext.showToast
import com.dalrerio.core.models.ApiResponse
import com.dramerix.R
import com.dramerix.data.DataManager
import com.dramerix.data.model.OneUser
import com.dramerix.data.model.TeamInfo
import com.dramerix.utils.ImageLoaderUtils
import com.dramerix.utils.QRCode
import com.dramerix.utils.ShareUtil
import com.dramerix.utils.TimeTools
import com.dramerix.views.ShareView
import com.ruffian.library.widget.RImageView
import com.scwang.smartrefresh.layout.SmartRefreshLayout
import com.tbruyelle.rxpermissions2.Permission
import com.tbruyelle.rxpermissions2.RxPermissions
import com.yanyusong.y_divideritemdecoration.Y_Divider
import com.yanyusong.y_divideritemdecoration.Y_DividerBuilder
import com.yanyusong.y_divideritemdecoration.Y_DividerItemDecoration
import io.reactivex.Observable
import io.reactivex.Observer
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.functions.Consumer
import io.reactivex.functions.Function
import io.reactivex.schedulers.Schedulers
import java.util.concurrent.TimeUnit

/**
 * Depends on the base fragment's call order: parseArguments must set couponId before any request
 * goes out, and initializedView must assign the three lateinit adapters before getData's success
 * handler calls setNewData on them.
 */
class SeatRewardFragment : CommonFragment() {
    /**
     * Stays 0 when there are no arguments or the key is missing, because getInt falls back to 0.
     * That 0 is then used in both requests and in the QR URL.
     */
    private var couponId = 0
    /**
     * One adapter per stage row. After a load, each row holds four entries whenever the server
     * sends four or fewer users, because getData pads the row with blank users.
     */
    private lateinit var mAdapter1: BaseQuickAdapter<OneUser, BaseViewHolder>
    private lateinit var mAdapter2: BaseQuickAdapter<OneUser, BaseViewHolder>
    private lateinit var mAdapter3: BaseQuickAdapter<OneUser, BaseViewHolder>
    /**
     * A new instance is created on every invite tap and bound to this fragment.
     */
    private lateinit var rx: RxPermissions
    /**
     * Holds only the latest permission subscription. Each tap overwrites it, so onDestroyView can
     * dispose only the last one.
     */
    private var disposable: Disposable? = null
    /**
     * Set from endSecond times 1000. The countdown's map step reads this field on every tick and
     * subtracts the elapsed ticks from it.
     */
    private var time: Long = 0 //毫秒 倒计时
    /**
     * These two fields are only used to wire up and start the countdown in getData.
     */
    private var mObservable: Observable<Long>? = null
    private var mObserver: Observer<Long>? = null
    private var mDisposable: Disposable? = null // 用于停止的那个记号

    override fun getRootViewLayoutId(): Int {
        return R.layout.fragment_seat_reward
    }

    override fun isStatusBarDarkFont(): Boolean {
        return true
    }

    /**
     * With a null bundle, couponId keeps its initial 0.
     */
    override fun parseArguments(data: Bundle?) {
        if (data != null) {
            couponId = data.getInt("couponId")
        }
    }

    override fun initializedView(savedInstanceState: Bundle?) {
        view!!.findViewById<ImageView>(R.id.iv_backward).setOnClickListener {
            pop()
        }

        // A refresh calls getData without the loading dialog. The doFinally step in getData stops
        // the refresh spinner when the request ends.
        view!!.findViewById<SmartRefreshLayout>(R.id.mSmartRefreshLayout).setOnRefreshListener {
            getData()
        }

        view!!.findViewById<TextView>(R.id.tv_invite).setOnClickListener(this)

        // The first item gets a 16 left line, the last gets 30 left and 16 right, and any other
        // gets 30 left, so a padded row of four reads 16, 30, 30, 30 with 16 at the right end.
        // With a single item, position 0 matches first and no right line is drawn. mAdapter1 is
        // read only when the dividers are drawn, after it is assigned below.
        view!!.findViewById<RecyclerView>(R.id.mRecyclerView1)
            .addItemDecoration(object : Y_DividerItemDecoration(hostActivity) {
                override fun getDivider(itemPosition: Int): Y_Divider {

                    if (itemPosition == 0) {
                        //第一个
                        return Y_DividerBuilder().setLeftSideLine(true, 0, 16f, 0f, 0f).create()
                    } else if (itemPosition == mAdapter1.itemCount - 1) {
                        return Y_DividerBuilder().setLeftSideLine(true, 0, 30f, 0f, 0f).setRightSideLine(true, 0, 16f, 0f, 0f).create()

                    }else {
                        return Y_DividerBuilder().setLeftSideLine(true, 0, 30f, 0f, 0f).create()
                    }
                }
            })

        view!!.findViewById<RecyclerView>(R.id.mRecyclerView1).let {
            it.layoutManager = LinearLayoutManager(hostActivity.applicationContext, RecyclerView.HORIZONTAL, false)
            // Loads the avatar sized to the view's current measured size, using the default avatar
            // as both placeholder and error image. Blank padding users go through this same path.
            mAdapter1 = object : BaseQuickAdapter<OneUser, BaseViewHolder>(R.layout.list_item_seat_reward) {
                override fun convert(helper: BaseViewHolder, item: OneUser) {
                    val v = helper.getView<RImageView>(R.id.iv_avatar)
                    Glide.with(this@SeatRewardFragment)
                        .asBitmap()
                        .load(item.headerImg)
                        .apply(RequestOptions.centerCropTransform().override(v.measuredWidth, v.measuredHeight).placeholder(R.mipmap.share_default_avatar).
                            error(R.mipmap.share_default_avatar))
                        .into(v)
                    // A null userType or any value other than 1 shows the mobile number. Only
                    // userType 1 shows the fixed initiator label.
                    if (item.userType == null || item.userType!! != 1) {
                        helper.setText(R.id.tv_name, item.mobile)
                    }else {
                        helper.setText(R.id.tv_name, "发起人")
                    }
                }
            }
            it.adapter = mAdapter1
        }

        // Same divider rule as the first row, except it counts the items of mAdapter2.
        view!!.findViewById<RecyclerView>(R.id.mRecyclerView2)
            .addItemDecoration(object : Y_DividerItemDecoration(hostActivity) {
                override fun getDivider(itemPosition: Int): Y_Divider {
                    if (itemPosition == 0) {
                        //第一个
                        return Y_DividerBuilder().setLeftSideLine(true, 0, 16f, 0f, 0f).create()
                    } else if (itemPosition == mAdapter2.itemCount - 1) {
                        return Y_DividerBuilder().setLeftSideLine(true, 0, 30f, 0f, 0f).
                            setRightSideLine(true,0,16f,0f,0f).create()

                    }else {
                        return Y_DividerBuilder().setLeftSideLine(true, 0, 30f, 0f, 0f).create()
                    }
                }
            })

        view!!.findViewById<RecyclerView>(R.id.mRecyclerView2).let {
            it.layoutManager = LinearLayoutManager(hostActivity.applicationContext, RecyclerView.HORIZONTAL, false)
            // Binds items exactly as the first row does: avatar through Glide, and the initiator
            // label only when userType is 1.
            mAdapter2 = object : BaseQuickAdapter<OneUser, BaseViewHolder>(R.layout.list_item_seat_reward) {
                override fun convert(helper: BaseViewHolder, item: OneUser) {
                    val v = helper.getView<RImageView>(R.id.iv_avatar)
                    Glide.with(this@SeatRewardFragment)
                        .asBitmap()
                        .load(item.headerImg)
                        .apply(RequestOptions.centerCropTransform().override(v.measuredWidth, v.measuredHeight).placeholder(R.mipmap.share_default_avatar).
                        error(R.mipmap.share_default_avatar))
                        .into(v)
                    if (item.userType == null || item.userType!! != 1) {
                        helper.setText(R.id.tv_name, item.mobile)
                    } else {
                        helper.setText(R.id.tv_name, "发起人")
                    }
                }
            }
            it.adapter = mAdapter2
        }

        // Same divider rule again, here based on the item count of mAdapter3.
        view!!.findViewById<RecyclerView>(R.id.mRecyclerView3)
            .addItemDecoration(object : Y_DividerItemDecoration(hostActivity) {
                override fun getDivider(itemPosition: Int): Y_Divider {
                    if (itemPosition == 0) {
                        //第一个
                        return Y_DividerBuilder().setLeftSideLine(true, 0, 16f, 0f, 0f).create()
                    } else if (itemPosition == mAdapter3.itemCount - 1) {
                        return Y_DividerBuilder().setLeftSideLine(true, 0, 30f, 0f, 0f).setRightSideLine(true,0,16f,0f,0f).create()

                    }else {
                        return Y_DividerBuilder().setLeftSideLine(true, 0, 30f, 0f, 0f).create()
                    }
                }
            })

        view!!.findViewById<RecyclerView>(R.id.mRecyclerView3).let {
            it.layoutManager = LinearLayoutManager(hostActivity.applicationContext, RecyclerView.HORIZONTAL, false)
            // Uses the same binding as the other two rows, including the initiator label rule.
            mAdapter3 = object : BaseQuickAdapter<OneUser, BaseViewHolder>(R.layout.list_item_seat_reward) {
                override fun convert(helper: BaseViewHolder, item: OneUser) {
                    val v = helper.getView<RImageView>(R.id.iv_avatar)
                    Glide.with(this@SeatRewardFragment)
                        .asBitmap()
                        .load(item.headerImg)
                        .apply(RequestOptions.centerCropTransform().override(v.measuredWidth, v.measuredHeight).placeholder(R.mipmap.share_default_avatar).
                        error(R.mipmap.share_default_avatar))
                        .into(v)
                    if (item.userType == null || item.userType!! != 1) {
                        helper.setText(R.id.tv_name, item.mobile)
                    } else {
                        helper.setText(R.id.tv_name, "发起人")
                    }
                }
            }
            it.adapter = mAdapter3
        }


    }

    override fun initializedData() {
        // post defers this until after layout, so it.width is the measured width and the QR bitmap
        // is built to the view's real size. Reading the width directly here could return 0 before
        // the first layout pass.
        view!!.findViewById<ImageView>(R.id.iv_qrcode).post {
            view!!.findViewById<ImageView>(R.id.iv_qrcode).let {
                // couponId is appended in decimal. For example, when no arguments were given it is
                // 0 and the URL ends in couponId=0.
                val shareUrl = "http://share-host.example/share.html?couponId=" + couponId
                it.setImageBitmap(QRCode.createQRCode(shareUrl, it.width))
            }

        }
    }

    override fun onClick(v: View?) {
        // Only tv_invite registers this fragment as its click listener, so this when has a single
        // branch.
        when (v!!.id) {
            R.id.tv_invite -> {
                rx = RxPermissions(this@SeatRewardFragment)
                // requestEach emits one Permission for each requested permission, here just one.
                // If granted, the share sheet opens; otherwise both rationale branches show the
                // same toast.
                disposable = rx.requestEach(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    .subscribe(Consumer<Permission> { permission ->
                        if (permission.granted) {
                            ShareView.create(hostActivity)
                                .setShareWayListener {
                                    // Every chosen share way calls openTeam first, including
                                    // values that match neither branch below. That request runs on
                                    // its own, and its result is only surfaced as a toast when the
                                    // response is not successful.
                                    openTeam()
                                    when(it){
                                        "WECHAT_CIRCLE" -> {
                                            // view2Bitmap captures the content layout as it is
                                            // drawn right now, with the QR code and member rows,
                                            // so the shared image shows the screen's current
                                            // state.
                                            ShareUtil.shareImageToWechat(ImageUtils.view2Bitmap(view!!.findViewById<LinearLayout>(R.id.lyt_content)),_mActivity)
                                        }
                                        "WECHAT_FRIENDS" -> {
                                            ShareUtil.shareImageToWechatFriends(ImageUtils.view2Bitmap(view!!.findViewById<LinearLayout>(R.id.lyt_content)),_mActivity)
                                        }
                                    }
                                }
                                .showDialog()
                        } else {
                            if (permission.shouldShowRequestPermissionRationale) {
                                showToast("请授予存储权限才能使用")
                            } else{
                                showToast("请授予存储权限才能使用")
                            }
                        }
                    })
            }
        }
    }


    override fun onDestroyView() {
        super.onDestroyView()
        // Disposes the last permission subscription and the countdown here. Requests from getData
        // and openTeam are handed to addDisposable instead.
        if (disposable != null && !disposable!!.isDisposed) {
            disposable!!.dispose()
        }
        if (mDisposable != null && !mDisposable!!.isDisposed) {
            mDisposable!!.dispose()
        }
    }

    override fun onLazyInitView(savedInstanceState: Bundle?) {
        super.onLazyInitView(savedInstanceState)
        // Only the first lazy load shows the loading dialog. Later refreshes go straight to
        // getData.
        showLoadingDialog()
        getData()
    }

    /**
     * Fetches team info for couponId and renders the result on the main thread. doFinally runs
     * after either success or error and stops the refresh spinner, which is why it uses a safe
     * call on the layout.
     */
    private fun getData() {
        addDisposable(DataManager.ins
            .getTeamInfo(couponId)
            .observeOn(AndroidSchedulers.mainThread())
            .doFinally {
                view!!.findViewById<SmartRefreshLayout>(R.id.mSmartRefreshLayout)?.finishRefresh()
            }
            .subscribeWith(object : CustomResourceObserver<ApiResponse<TeamInfo>>(this) {

                override fun onSuccess(t: ApiResponse<TeamInfo>) {
                    // A response that is not successful shows its message. A successful response
                    // with null data leaves the screen unchanged.
                    if (t.isSuccessful) {
                        val teamInfo = t.data
                        teamInfo?.let {
                            // The status sets the label, the countdown's visibility and the invite
                            // button. 0 and 1 enable the button, while 2 and 3 disable it and grey
                            // it out. Any other value leaves these views as they were.
                            if (teamInfo.status == 0) {
                                view!!.findViewById<TextView>(R.id.txt_count_view).text = "暂未开始拼座～"
                                view!!.findViewById<TextView>(R.id.tv_count_view).visibility = View.GONE
                                view!!.findViewById<TextView>(R.id.tv_invite).isEnabled = true
                                view!!.findViewById<TextView>(R.id.tv_invite).setBackgroundColor(Color.parseColor("#DBC189"))

                            } else if (teamInfo.status == 1) {
                                view!!.findViewById<TextView>(R.id.txt_count_view).text = "距离拼座结束："
                                view!!.findViewById<TextView>(R.id.tv_count_view).visibility = View.VISIBLE
                                view!!.findViewById<TextView>(R.id.tv_invite).isEnabled = true
                                view!!.findViewById<TextView>(R.id.tv_invite).setBackgroundColor(Color.parseColor("#DBC189"))

                                // endSecond must not be null here, or !! throws. For example,
                                // endSecond 3 gives time 3000, and take(4) lets ticks 0 to 3
                                // through. They map to 3000, 2000, 1000 and 0 ms; the first
                                // arrives at once because the initial delay is 0, and then
                                // onComplete runs.
                                time = teamInfo.endSecond!! * 1000
                                mObservable = Observable.interval(0, 1000, TimeUnit.MILLISECONDS)
                                    .take(time / 1000 + 1)
                                    .map(object : Function<Long, Long> {
                                        override fun apply(aLong: Long): Long {
                                            return time - (aLong * 1000)
                                        }
                                    })
                                    .subscribeOn(Schedulers.io())
                                    .observeOn(AndroidSchedulers.mainThread())
                                mObserver = object : Observer<Long> {
                                    override fun onSubscribe(d: Disposable) {
                                        // Kept so onDestroyView can stop the countdown; without
                                        // it, ticks would keep touching views after they are gone.
                                        // A countdown from an earlier refresh stops here.
                                        mDisposable?.dispose()
                                        mDisposable = d
                                    }

                                    // Each tick formats the remaining milliseconds with TimeTools.
                                    // Any exception, including the one view!! throws once the view
                                    // is gone, is printed and that tick is skipped.
                                    override fun onNext(aLong: Long) {
                                        Log.e("TAG", "onNext$aLong")
                                        try {
                                            view!!.findViewById<TextView>(R.id.tv_count_view).text = TimeTools.getCountTimeByLong(aLong)
                                        } catch (e: Exception) {
                                            e.printStackTrace()
                                        }
                                    }

                                    override fun onError(e: Throwable) {
                                    }

                                    // Runs after the 0 tick and applies the same ended state as
                                    // status 2.
                                    override fun onComplete() {
                                        Log.e("TAG", "onComplete")
                                        view!!.findViewById<TextView>(R.id.txt_count_view).text = "拼座已结束"
                                        view!!.findViewById<TextView>(R.id.tv_count_view).visibility = View.GONE
                                        view!!.findViewById<TextView>(R.id.tv_invite).isEnabled = false
                                        view!!.findViewById<TextView>(R.id.tv_invite).setBackgroundColor(Color.parseColor("#666666"))
                                    }
                                }
                                // Subscribing triggers onSubscribe, which stores the disposable
                                // that later stops this countdown.
                                mObservable!!.subscribe(mObserver!!)

                            } else if (teamInfo.status == 2) {
                                view!!.findViewById<TextView>(R.id.txt_count_view).text = "拼座已结束"
                                view!!.findViewById<TextView>(R.id.tv_count_view).visibility = View.GONE
                                view!!.findViewById<TextView>(R.id.tv_invite).isEnabled = false
                                view!!.findViewById<TextView>(R.id.tv_invite).setBackgroundColor(Color.parseColor("#666666"))
                            } else if (teamInfo.status == 3) {
                                view!!.findViewById<TextView>(R.id.txt_count_view).text = "拼座已过期"
                                view!!.findViewById<TextView>(R.id.tv_count_view).visibility = View.GONE
                                view!!.findViewById<TextView>(R.id.tv_invite).isEnabled = false
                                view!!.findViewById<TextView>(R.id.tv_invite).setBackgroundColor(Color.parseColor("#666666"))
                            }

                            // If couponVo is null, the header keeps whatever it showed before. A
                            // null remark is formatted by %s as the text null.
                            val couponVo = teamInfo.couponVo
                            couponVo?.let {
                                ImageLoaderUtils.loadImage(this@SeatRewardFragment, it.barLogo, view!!.findViewById<RImageView>(R.id.iv_avatar))
                                view!!.findViewById<TextView>(R.id.tv_name).text = it.barName
                                view!!.findViewById<TextView>(R.id.tv_remark).text = java.lang.String.format("包含：%s", it.remark)
                            }

                            // Each stage's reward text from the server is inserted with %s. If
                            // merchantReward is null, the rules views keep their previous text.
                            val merchantReward = teamInfo.merchantReward
                            merchantReward?.let {
                                view!!.findViewById<TextView>(R.id.tv_rules1).text = java.lang.String.format("1.第一阶段：拼座满4人可获得 %s。" ,it.oneReward )
                                view!!.findViewById<TextView>(R.id.tv_rules2).text = java.lang.String.format("2.第二阶段：拼座满8人可获得 %s。", it.twoReward)
                                view!!.findViewById<TextView>(R.id.tv_rules3).text = java.lang.String.format("3.第三阶段：拼座满12人可获得 %s。", it.threeReward)
                                view!!.findViewById<TextView>(R.id.tv_rules4).text = "4.参与拼座的所有人均可同发起人一起享受此免费券。"
                            }

                            // Shows how many members are still needed, 4 minus the list size. The
                            // list must not be null, or !! throws. For example, 3 users show 1
                            // with all three count views visible; 4 users show the completed label
                            // and hide the number and its suffix.
                            view!!.findViewById<TextView>(R.id.tv_one_count).text = (4 - teamInfo.oneUsers?.size!!).toString()
                            if (4 == teamInfo.oneUsers?.size!!) {
                                view!!.findViewById<TextView>(R.id.tv_one_count1).text = "第一阶段已完成"
                                view!!.findViewById<TextView>(R.id.tv_one_count1).visibility = View.VISIBLE
                                view!!.findViewById<TextView>(R.id.tv_one_count).visibility = View.GONE
                                view!!.findViewById<TextView>(R.id.tv_one_count2).visibility = View.GONE
                            } else {
                                view!!.findViewById<TextView>(R.id.tv_one_count1).visibility = View.VISIBLE
                                view!!.findViewById<TextView>(R.id.tv_one_count).visibility = View.VISIBLE
                                view!!.findViewById<TextView>(R.id.tv_one_count2).visibility = View.VISIBLE
                            }
                            // Copies the users and pads the row to four with blank OneUser
                            // entries, for example 1 user plus 3 blanks. A null element throws at
                            // it!!. With more than four users the range 1..(4 - size) is empty, so
                            // nothing is added.
                            val oneUsers = ArrayList<OneUser>()
                            teamInfo.oneUsers?.forEach {
                                oneUsers.add(it!!)
                            }
                            for (i in 1..4 - teamInfo.oneUsers?.size!!) {
                                oneUsers.add(OneUser())
                            }
                            mAdapter1.setNewData(oneUsers)

                            // Second stage follows the same rule: 4 minus the list size, hidden
                            // counts when exactly four, and a null list throws.
                            view!!.findViewById<TextView>(R.id.tv_two_count).text = (4 - teamInfo.twoUsers?.size!!).toString()
                            if (4 == teamInfo.twoUsers?.size!!) {
                                view!!.findViewById<TextView>(R.id.tv_two_count1).text = "第二阶段已完成"
                                view!!.findViewById<TextView>(R.id.tv_two_count1).visibility = View.VISIBLE
                                view!!.findViewById<TextView>(R.id.tv_two_count).visibility = View.GONE
                                view!!.findViewById<TextView>(R.id.tv_two_count2).visibility = View.GONE
                            } else {
                                view!!.findViewById<TextView>(R.id.tv_two_count1).visibility = View.VISIBLE
                                view!!.findViewById<TextView>(R.id.tv_two_count).visibility = View.VISIBLE
                                view!!.findViewById<TextView>(R.id.tv_two_count2).visibility = View.VISIBLE
                            }
                            // Pads the second row to four entries the same way before handing it
                            // to mAdapter2.
                            val twoUsers = ArrayList<OneUser>()
                            teamInfo.twoUsers?.forEach {
                                twoUsers.add(it!!)
                            }
                            for (i in 1..4 - teamInfo.twoUsers?.size!!) {
                                twoUsers.add(OneUser())
                            }
                            mAdapter2.setNewData(twoUsers)

                            // Third stage, with the same remaining-count and completed-label rule
                            // as the first two.
                            view!!.findViewById<TextView>(R.id.tv_three_count).text = (4 - teamInfo.threeUsers?.size!!).toString()
                            if (4 == teamInfo.threeUsers?.size!!) {
                                view!!.findViewById<TextView>(R.id.tv_three_count1).text = "第三阶段已完成"
                                view!!.findViewById<TextView>(R.id.tv_three_count1).visibility = View.VISIBLE
                                view!!.findViewById<TextView>(R.id.tv_three_count).visibility = View.GONE
                                view!!.findViewById<TextView>(R.id.tv_three_count2).visibility = View.GONE
                            } else {
                                view!!.findViewById<TextView>(R.id.tv_three_count1).visibility = View.VISIBLE
                                view!!.findViewById<TextView>(R.id.tv_three_count).visibility = View.VISIBLE
                                view!!.findViewById<TextView>(R.id.tv_three_count2).visibility = View.VISIBLE
                            }
                            // Pads the third row to four with blank users, just like the first two
                            // rows.
                            val threeUsers = ArrayList<OneUser>()
                            teamInfo.threeUsers?.forEach {
                                threeUsers.add(it!!)
                            }
                            for (i in 1..4 - teamInfo.threeUsers?.size!!) {
                                threeUsers.add(OneUser())
                            }
                            mAdapter3.setNewData(threeUsers)
                        }
                    } else {
                        showToast(t.message)
                    }
                }

                // Failures get no handling of their own here. Only the doFinally step above
                // reacts, by stopping the refresh.
                override fun onFailure(errorCode: Int, msg: String) {

                }
            })
        )
    }

    /**
     * Sends the open-team request for couponId. Only a response that is not successful is shown,
     * as a toast; failures are ignored.
     */
    private fun openTeam(){
        addDisposable(DataManager.ins
            .openTeam(couponId)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeWith(object : CustomResourceObserver<ApiResponse<String>>(this) {

                override fun onSuccess(t: ApiResponse<String>) {
                    if (!t.isSuccessful) {
                        showToast(t.message)
                    }
                }

                override fun onFailure(errorCode: Int, msg: String) {

                }
            })
        )
    }

    companion object {
        /**
         * Stores couponId under the same key that parseArguments reads back.
         */
        fun newInstance(couponId: Int): SeatRewardFragment {
            val fragment = SeatRewardFragment()
            val bundle = Bundle()
            bundle.putInt("couponId", couponId)
            fragment.arguments = bundle
            return fragment
        }
    }

}
