package com.dalrerio.basic.ui

import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.FragmentActivity
import com.dalrerio.core.basic.BaseFragment
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import me.yokeyword.fragmentation.ISupportFragment
import me.yokeyword.fragmentation.SupportFragment

/**
 * Template of every page: inflates getRootViewLayoutId() and calls parseArguments(arguments),
 * then, once the view is set (onViewCreated), initializedView and initializedData.
 * Subclasses implement View.OnClickListener.onClick.
 */
abstract class CommonFragment : BaseFragment(), View.OnClickListener {

    /** The root view inflated in onCreateView. */
    lateinit var _view: View

    var mInflater: LayoutInflater? = null

    private val mDisposables = CompositeDisposable()

    abstract fun getRootViewLayoutId(): Int

    abstract fun parseArguments(extras: Bundle?)

    abstract fun initializedView(savedInstanceState: Bundle?)

    abstract fun initializedData()

    open fun isStatusBarDarkFont(): Boolean = false

    open fun isImmersionBarEnabled(): Boolean = true

    /** Builds the root view; pages without a layout resource override this. */
    protected open fun createRootView(inflater: LayoutInflater, container: ViewGroup?): View =
        inflater.inflate(getRootViewLayoutId(), container, false)

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        mInflater = inflater
        _view = createRootView(inflater, container)
        parseArguments(arguments)
        return _view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // getView() is set from here on, so synthetic views and requireView() work in both hooks.
        initializedView(savedInstanceState)
        initializedData()
    }

    override fun onSupportVisible() {
        super.onSupportVisible()
        if (isImmersionBarEnabled()) {
            applyStatusBarFont(isStatusBarDarkFont())
        }
    }

    @Suppress("DEPRECATION")
    private fun applyStatusBarFont(dark: Boolean) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return
        }
        val decorView = (activity ?: return).window?.decorView ?: return
        val flags = decorView.systemUiVisibility
        decorView.systemUiVisibility = if (dark) {
            flags or View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
        } else {
            flags and View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR.inv()
        }
    }

    val hostActivity: FragmentActivity
        get() = _mActivity ?: requireActivity()

    /** Looks the id up in the root view; a missing view is an error rather than a null. */
    fun <T : View> findViewById(id: Int): T =
        _view.findViewById<T>(id) ?: throw IllegalArgumentException("No view with id 0x${Integer.toHexString(id)}")

    /** Disposed together with the view (onDestroyView). */
    fun addDisposable(disposable: Disposable) {
        mDisposables.add(disposable)
    }

    /**
     * Opens [fragment] on this page's stack, or with [fromParent] on the parent's (tab pages live in
     * MainFragment's child container); a [requestCode] >= 0 starts it for a result.
     */
    fun jump2Page(fragment: ISupportFragment, fromParent: Boolean = false, requestCode: Int = -1) {
        val from: SupportFragment = if (fromParent) parentFragment as? SupportFragment ?: this else this
        if (requestCode >= 0) {
            from.startForResult(fragment, requestCode)
        } else {
            from.start(fragment)
        }
    }

    override fun onDestroyView() {
        // clear() rather than dispose(), so a recreated view can register again.
        mDisposables.clear()
        super.onDestroyView()
    }
}
