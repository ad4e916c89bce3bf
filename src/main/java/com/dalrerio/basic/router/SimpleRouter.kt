package com.dalrerio.basic.router

import android.content.Context
import android.util.Log

/**
 * Maps action names to registered RActions. A web URL given as the action opens ACTION_BROWSER
 * with requestData["url"] set to that URL.
 */
object SimpleRouter {
    const val ACTION_BROWSER = "action_browser"

    private const val TAG = "SimpleRouter"
    private val mActions = HashMap<String, RAction>()

    fun registerAction(name: String, action: RAction) {
        mActions[name] = action
    }

    /** Returns the action's result, or null when no action is registered under the name. */
    fun navigation(context: Context, request: RRequest): Any? {
        var name = request.actionName
        val requestData = HashMap(request.requestData)
        if (name.startsWith("http://", true) || name.startsWith("https://", true)) {
            requestData["url"] = name
            name = ACTION_BROWSER
        }
        val action = mActions[name]
        if (action == null) {
            Log.w(TAG, "no action registered for $name")
            return null
        }
        return action.startAction(context, requestData)
    }
}
