/*
 * Shows the user's membership card: its use rules, expiry date, remaining days and purchase date,
 * plus a button to buy again. On lazy init, getData fetches the VIP use rules and keeps them in
 * mUseRules, then fetches the user index data and fills the views. A failed rules response is
 * turned into an AppException, so the second request is skipped. Tapping tv_rebuy opens
 * ReMembershipCardFragment. No arguments are read and there is no pull-to-refresh, so the data
 * loads only from the lazy-init step.
 */
package com.dramerix.ui.my

import android.annotation.SuppressLint
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.core.text.HtmlCompat
import com.dalrerio.basic.net.CustomResourceObserver
import com.dalrerio.basic.ui.CommonFragment
import com.dalrerio.core.ext.showToast
import com.dalrerio.core.models.ApiResponse
import com.dalrerio.core.net.AppException
import com.dramerix.R
import com.dramerix.data.DataManager
import com.dramerix.data.model.MyData
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers

class MembershipCardDetailsFragment : CommonFragment() {

    /**
     * Rules HTML written by the first request and read in the second request's success handler.
     */
    private var mUseRules: String = ""

    companion object {
        fun newInstance() = MembershipCardDetailsFragment()
    }

    override fun initializedView(savedInstanceState: Bundle?) {
        requireView().findViewById<ImageView>(R.id.iv_backward).setOnClickListener {
            pop()
        }
        // The click is routed to onClick below through this fragment.
        requireView().findViewById<TextView>(R.id.tv_rebuy).setOnClickListener(this)

    }

    override fun onClick(v: View?) {
        when (v!!.id) {
            R.id.tv_rebuy -> {
                jump2Page(
                    ReMembershipCardFragment.newInstance()
                )
            }
        }
    }

    override fun onLazyInitView(savedInstanceState: Bundle?) {
        super.onLazyInitView(savedInstanceState)
        // Loads directly, and nothing else in this class calls getData.
        getData()
    }

    @SuppressLint("SetTextI18n")
    private fun getData() {
        // The rules must succeed before userIndex is requested. An unsuccessful rules response
        // becomes an error, so userIndex never runs.
        addDisposable(DataManager.ins.getUseRule("VIP_USE_RULE")
            .concatMap {
                if (it.isSuccessful) {
                    mUseRules = it.data!!
                    return@concatMap DataManager.ins.userIndex()
                } else {
                    return@concatMap Observable.error(
                        AppException(
                            it.code,
                            it.message
                        )
                    )
                }
            }
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeWith(object : CustomResourceObserver<ApiResponse<MyData>>(this) {
                override fun onSuccess(model: ApiResponse<MyData>) {
                    if (model.isSuccessful) {
                        model.data?.let { data ->
                            val tvRemark = requireView().findViewById<TextView>(R.id.tv_remark)
                            // The use rules are rendered as compact HTML into tv_remark.
                            tvRemark.text = HtmlCompat.fromHtml(mUseRules, HtmlCompat.FROM_HTML_MODE_COMPACT)

                            val tvValidityPeriod = requireView().findViewById<TextView>(R.id.tv_validity_period)
                            tvValidityPeriod.text = String.format("有效期至：%s", data.vipExpireDate)

                            val tvLast = requireView().findViewById<TextView>(R.id.tv_last)
                            // The remaining days are shown as a bare number with no label added
                            // here.
                            tvLast.text = data.vipExpireDay.toString()

                            val tvBuyTime = requireView().findViewById<TextView>(R.id.tv_buy_time)
                            tvBuyTime.text = data.vipPayDate
                        }
                    } else {
                        showToast(model.message)
                    }
                }

                // Nothing is done here, so after a failure the views keep their previous contents.
                override fun onFailure(errorCode: Int, msg: String) {

                }
            })
        )
    }

    override fun getRootViewLayoutId(): Int = R.layout.fragment_membership_card_details

    override fun initializedData() {

    }

    override fun isStatusBarDarkFont(): Boolean {
        return true
    }

    /**
     * Nothing to read, since newInstance passes no arguments.
     */
    override fun parseArguments(extras: Bundle?) {

    }
}
