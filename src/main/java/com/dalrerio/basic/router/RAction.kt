package com.dalrerio.basic.router

import android.content.Context

/**
 * A named action of SimpleRouter.
 */
abstract class RAction {
    abstract fun startAction(context: Context, requestData: HashMap<String, Any>): Any
}
