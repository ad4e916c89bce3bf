package com.dalrerio.basic.router

/**
 * What SimpleRouter.navigation should do: an action name (or a web URL) and its data.
 */
class RRequest private constructor() {
    var actionName: String = ""
        private set
    val requestData = HashMap<String, Any>()

    fun action(action: String): RRequest {
        actionName = action
        return this
    }

    companion object {
        @JvmStatic
        fun create(): RRequest = RRequest()
    }
}
