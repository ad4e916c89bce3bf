/*
 * Launch screen that fades the logo in and then hands control to the hosting MainActivity.
 * initializedView starts a one-second alpha animation, and its end listener chooses the next step
 * from UserViewModel's login state.
 */
package com.dramerix.ui.login

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ObjectAnimator
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import com.dalrerio.basic.ui.CommonFragment
import com.dramerix.R
import com.dramerix.data.UserViewModel
import com.dramerix.ui.main.MainActivity

/**
 * launcher:展示应用启动页面
 */

class LauncherFragment : CommonFragment() {

    companion object {
        fun newInstance(): LauncherFragment {
            return LauncherFragment()
        }
    }

    override fun getRootViewLayoutId(): Int = R.layout.fragment_launcher

    override fun parseArguments(extras: Bundle?) {
    }

    override fun initializedData() {
    }

    override fun isStatusBarDarkFont() = true

    override fun initializedView(savedInstanceState: Bundle?) {
        // Alpha goes from 0.8 to 1 over 1000 ms. The next screen is chosen only when the animation
        // ends, not when it starts.
        ObjectAnimator.ofFloat(_view.findViewById<ImageView>(R.id.iv_logo), "alpha", 0.8f, 1f)
                .setDuration(1000)
                .apply {
                    addListener(object : AnimatorListenerAdapter() {

                        override fun onAnimationEnd(animation: Animator) {
                            super.onAnimationEnd(animation)

                            // A logged-in user is routed to onSignInSuccess and anyone else to
                            // onLauncherFinish. The as? cast means nothing happens if the host
                            // activity is not a MainActivity.
                            if (UserViewModel.isLogin()) {
                                (activity as? MainActivity)?.onSignInSuccess()
                            } else {
                                (activity as? MainActivity)?.onLauncherFinish()
                            }
                        }
                    })
                    start()
                }
    }

    override fun onClick(v: View?) {

        // The when has no branches, so a click with a non-null view does nothing.
        when (v!!.id) {
        }
    }



}
