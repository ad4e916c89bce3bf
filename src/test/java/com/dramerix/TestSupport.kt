package com.dramerix

import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.dalrerio.core.app.Spirit
import com.dramerix.data.DataManager
import com.dramerix.data.UserViewModel
import com.dramerix.stubserver.ApiServer
import com.readystatesoftware.chuck.internal.data.ChuckContentProvider
import com.dramerix.ui.main.MainActivity
import com.dramerix.ui.main.MainFragment
import io.reactivex.android.plugins.RxAndroidPlugins
import io.reactivex.schedulers.Schedulers
import java.time.Duration
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.Executor
import me.yokeyword.fragmentation.ISupportFragment
import org.junit.Assert.assertTrue
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowContentResolver
import org.robolectric.shadows.ShadowToast

/**
 * What the tests share: one replacement API server per run, reached through the API host setting,
 * and ways to let the main looper run until the screen shows what a test waits for.
 */
private const val CHUCK_AUTHORITY = "com.dramerix.chuck.provider"

object TestServer {
    private val started: ApiServer by lazy {
        ApiServer.start(0).also { System.setProperty(Spirit.API_HOST_PROPERTY, it.baseUrl()) }
    }

    /**
     * The server, once the host is ready for requests: a device installs the manifest's content
     * providers at start with the application (Chuck records each call in its own). Robolectric makes
     * one on first use instead, and a call left running by an earlier test can make it between tests,
     * with no application; that one is replaced.
     */
    val server: ApiServer
        get() {
            if (ShadowContentResolver.getProvider(Uri.parse("content://$CHUCK_AUTHORITY"))?.context == null) {
                Robolectric.setupContentProvider(ChuckContentProvider::class.java, CHUCK_AUTHORITY)
            }
            return started
        }
}

/** Runs the main looper until [condition] holds (requests answer on other threads). */
fun waitFor(what: String = "condition", timeoutMs: Long = 10000, condition: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (true) {
        shadowOf(Looper.getMainLooper()).idle()
        if (condition()) return
        assertTrue("timed out waiting for $what", System.currentTimeMillis() < end)
        Thread.sleep(20)
    }
}

/**
 * Runs [start] with the main-thread scheduler swapped for a queue, so the answers of the requests
 * it starts wait there until the test runs them.
 */
fun holdMainThreadAnswers(start: () -> Unit): ConcurrentLinkedQueue<Runnable> {
    val held = ConcurrentLinkedQueue<Runnable>()
    RxAndroidPlugins.setMainThreadSchedulerHandler { Schedulers.from(Executor { held.add(it) }) }
    try {
        start()
    } finally {
        RxAndroidPlugins.reset()
    }
    return held
}

fun idleFor(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

fun latestToast(): String? = ShadowToast.getTextOfLatestToast()

fun waitForToast(text: String) = waitFor("toast $text") { latestToast() == text }

private var mobileSeq = (System.nanoTime() % 100000000).toInt()

/** A new account on the server (register by SMS code), signed in and stored as the app stores it. */
fun signInNewUser(): String {
    val server = TestServer.server
    val mobile = "139" + String.format("%08d", mobileSeq++ % 100000000)
    DataManager.ins.smsSend(mobile, "REGISTER").blockingFirst()
    DataManager.ins.userRegister(mobile, "secret1", server.lastSmsCode(mobile)).blockingFirst()
    val user = DataManager.ins.login(mobile, "secret1").blockingFirst().data!!
    UserViewModel.saveTokenInfo(user.token!!)
    UserViewModel.saveUserDetails(user)
    return mobile
}

/** Starts MainActivity and waits past the launcher. */
fun launch(): MainActivity {
    TestServer.server
    val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    idleFor(1100)
    waitFor("launcher to finish") { activity.topFragment !is com.dramerix.ui.login.LauncherFragment }
    return activity
}

/** Signs a new user in, starts the app and waits for the main tabs. */
fun launchSignedIn(): MainActivity {
    TestServer.server
    signInNewUser()
    return launch().also { a -> waitFor("main tabs") { a.topFragment is MainFragment } }
}

inline fun <reified T : ISupportFragment> MainActivity.waitForTop(): T {
    waitFor("top fragment ${T::class.java.simpleName}") { topFragment is T }
    return topFragment as T
}

/** Texts of the shown TextViews under [view], in tree order. */
fun texts(view: View): List<String> = when {
    view.visibility != View.VISIBLE -> emptyList()
    view is TextView -> listOf(view.text.toString()).filter { it.isNotBlank() }
    view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
    else -> emptyList()
}
