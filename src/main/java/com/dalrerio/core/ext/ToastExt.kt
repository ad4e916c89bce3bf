package com.dalrerio.core.ext

import android.content.Context
import android.widget.Toast
import androidx.fragment.app.Fragment
import com.dalrerio.core.app.Spirit

fun Fragment.showToast(msg: String?) {
    showToast(this, msg)
}

// Same JVM signature as the extension above, hence the other JVM name.
@JvmName("showToastOf")
fun showToast(fragment: Fragment, msg: String?) {
    // A detached fragment has no context; the application context is used then.
    val context: Context = fragment.context ?: Spirit.contextOrNull ?: return
    Toast.makeText(context, msg, Toast.LENGTH_SHORT).show()
}
