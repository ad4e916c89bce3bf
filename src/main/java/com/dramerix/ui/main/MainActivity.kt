package com.dramerix.ui.main

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.dalrerio.basic.ILauncherCallback
import com.dalrerio.basic.ISignCallback
import com.dalrerio.core.basic.BaseActivity
import com.dramerix.data.UserViewModel
import com.dramerix.ui.login.LauncherFragment
import com.dramerix.ui.login.LoginFragment

/**
 * The one activity: it starts with the launcher, then shows the login screen or, signed in, the
 * main tabs. A 401 from the server ("action_logout") clears the user and shows the login screen.
 */
class MainActivity : BaseActivity(), ILauncherCallback, ISignCallback {

    private val logoutReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            UserViewModel.clear()
            if (findFragment(MainFragment::class.java) != null) {
                startWithPopTo(LoginFragment.newInstance(), MainFragment::class.java, true)
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (findFragment(LauncherFragment::class.java) == null) {
            loadRootFragment(android.R.id.content, LauncherFragment.newInstance())
        }
        LocalBroadcastManager.getInstance(this).registerReceiver(logoutReceiver, IntentFilter("action_logout"))
    }

    override fun onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(logoutReceiver)
        super.onDestroy()
    }

    override fun onLauncherFinish() {
        startWithPop(LoginFragment.newInstance())
    }

    override fun onSignInSuccess() {
        startWithPop(MainFragment.newInstance())
    }

    override fun onSignUpSuccess() {
        // Registration pops back to the login screen by itself; nothing to switch here.
    }
}
