package com.dalrerio.core.mvp

interface IPresenter<V : IView, M> {
    /** The attached view, null once detached. */
    val view: V?

    /** False once the view is gone; results are then dropped. */
    val isActive: Boolean
}
