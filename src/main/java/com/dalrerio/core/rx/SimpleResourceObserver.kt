package com.dalrerio.core.rx

import io.reactivex.observers.DisposableObserver
import java.lang.ref.WeakReference

/**
 * Base observer that keeps its owner (activity, fragment, presenter or null) weakly.
 */
abstract class SimpleResourceObserver<T>(context: Any?) : DisposableObserver<T>() {
    private val mContextReference: WeakReference<Any>? = context?.let { WeakReference(it) }

    protected val context: Any?
        get() = mContextReference?.get()
}
