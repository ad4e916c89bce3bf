/*
 * Launches MainActivity under Robolectric in three sign-in states and checks which fragment ends
 * up on top. Signed out, the login page shows. With a stored token, the main fragment shows its
 * three tab labels. After an action_logout local broadcast, the login page returns and
 * UserViewModel no longer reports a login.
 */
package com.dramerix

import com.dramerix.data.UserViewModel
import com.dramerix.ui.login.LoginFragment
import com.dramerix.ui.main.MainFragment
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LaunchTest {

    @Test
    fun signedOutLaunchShowsLogin() {
        val activity = launch()
        activity.waitForTop<LoginFragment>()
    }

    @Test
    fun storedTokenLaunchShowsMainTabs() {
        signInNewUser()
        val activity = launch()
        val main = activity.waitForTop<MainFragment>()
        waitFor("tab texts") { texts(main.requireView()).containsAll(listOf("首页", "抢券", "我的")) }
    }

    @Test
    fun logoutBroadcastShowsLogin() {
        val activity = launchSignedIn()
        androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(activity)
            .sendBroadcast(android.content.Intent("action_logout"))
        activity.waitForTop<LoginFragment>()
        assertFalse(UserViewModel.isLogin())
    }
}
