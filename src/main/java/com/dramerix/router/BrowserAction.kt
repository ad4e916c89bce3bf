/*
 * Router action that, if the calling context is the main activity, opens a web view fragment for
 * the request's "url" entry, and reports "success" in every case.
 */
package com.dramerix.router

import android.content.Context

import com.dalrerio.basic.router.RAction
import com.dalrerio.basic.ui.SimpleWebViewFragment
import com.dramerix.ui.main.MainActivity

class BrowserAction : RAction() {
    override fun startAction(context: Context, requestData: HashMap<String, Any>): Any {
        if (context is MainActivity) {
            context.start(SimpleWebViewFragment.newInstance(requestData["url"].toString()))
        }
        return "success"
    }
}
