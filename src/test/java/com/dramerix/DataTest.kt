/*
 * Checks how the data layer handles the login token against the test server. Requests with no
 * token or a bad token get 401, and a signed-in user gets their own details. A token revoked on
 * the server is still held locally until a tab that needs the user gets the 401 and signs out.
 */
package com.dramerix

import android.widget.TextView
import com.dramerix.data.DataManager
import com.dramerix.data.UserViewModel
import com.dramerix.ui.login.LoginFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DataTest {

    @Test
    fun loginTokenIsStoredAndSent() {
        // TestServer.server is read before the first request.
        TestServer.server
        assertEquals(401, DataManager.ins.userIndex().blockingFirst().code)
        val mobile = signInNewUser()
        assertTrue(UserViewModel.isLogin())
        val me = DataManager.ins.userIndex().blockingFirst()
        assertEquals(0, me.code)
        assertEquals(mobile, me.data!!.mobile)
        UserViewModel.saveTokenInfo("not-a-token")
        // Overwriting the stored token is enough to turn the same request back into a 401.
        assertEquals(401, DataManager.ins.userIndex().blockingFirst().code)
    }

    @Test
    fun revokedTokenGets401AndLogsOut() {
        val a = launchSignedIn()
        assertEquals(0, DataManager.ins.userLogout().blockingFirst().code)
        assertEquals(401, DataManager.ins.userIndex().blockingFirst().code)
        // Logging out on the server alone leaves the local user signed in.
        assertTrue(UserViewModel.isLogin())
        a.findViewById<TextView>(R.id.tv_tab_my).performClick()
        a.waitForTop<LoginFragment>()
        assertFalse(UserViewModel.isLogin())
    }
}
