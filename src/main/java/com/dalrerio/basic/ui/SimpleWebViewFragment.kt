/*
 * Shows one web page. newInstance stores the URL in the arguments, and CommonFragment's lifecycle
 * then calls createRootView to build the bar and the WebView in code, parseArguments to read the
 * URL, initializedView to wire the back control and the title, and initializedData to load the
 * page. Both the back control and the system back walk the page history before leaving the page.
 */
package com.dalrerio.basic.ui

import android.graphics.Color
import android.os.Bundle
import android.text.TextUtils
import android.util.TypedValue
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.LinearLayout
import android.widget.TextView

/**
 * Shows a web page in a WebView built in code, under a bar with a back control and the page title.
 */
class SimpleWebViewFragment : CommonFragment() {

    companion object {
        private const val KEY_URL = "url"

        fun newInstance(url: String): SimpleWebViewFragment {
            val fragment = SimpleWebViewFragment()
            val arguments = Bundle()
            arguments.putString(KEY_URL, url)
            fragment.arguments = arguments
            return fragment
        }
    }

    var url: String? = null
        private set

    private var mWebView: WebView? = null
    private var mTitleView: TextView? = null
    private var mBackView: TextView? = null

    /**
     * This layout id is never inflated, because createRootView is overridden.
     */
    override fun getRootViewLayoutId(): Int = 0

    override fun createRootView(inflater: LayoutInflater, container: ViewGroup?): View {
        val context = inflater.context
        // Converts dp to pixels for this display; at density 2, dp(48f) gives 96.
        val dp = { value: Float ->
            TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, context.resources.displayMetrics).toInt()
        }
        val root = LinearLayout(context)
        root.orientation = LinearLayout.VERTICAL
        root.setBackgroundColor(Color.WHITE)

        val bar = LinearLayout(context)
        bar.orientation = LinearLayout.HORIZONTAL
        bar.gravity = Gravity.CENTER_VERTICAL
        val back = TextView(context)
        back.text = "‹ 返回"
        back.textSize = 16f
        back.setPadding(dp(16f), 0, dp(16f), 0)
        back.gravity = Gravity.CENTER_VERTICAL
        back.isClickable = true
        bar.addView(back, LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT))
        val title = TextView(context)
        title.textSize = 17f
        title.setTextColor(Color.BLACK)
        title.setSingleLine(true)
        title.ellipsize = TextUtils.TruncateAt.END
        bar.addView(title, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
        // The bar has a fixed height of 48dp, and the title's weight of 1 takes the width left
        // over beside the back control.
        root.addView(bar, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(48f)))

        val webView = WebView(context)
        // Height 0 with weight 1 makes the WebView fill all the height below the bar.
        root.addView(webView, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f))

        mBackView = back
        mTitleView = title
        mWebView = webView
        return root
    }

    override fun parseArguments(extras: Bundle?) {
        // Missing arguments or a missing key leave url null, and initializedData then loads
        // nothing.
        url = extras?.getString(KEY_URL)
    }

    override fun initializedView(savedInstanceState: Bundle?) {
        mBackView?.setOnClickListener(this)
        mWebView?.apply {
            // Links stay inside this page instead of opening another app.
            webViewClient = WebViewClient()
            webChromeClient = object : WebChromeClient() {
                override fun onReceivedTitle(view: WebView?, title: String?) {
                    // The bar's title follows the title of each page that loads.
                    mTitleView?.text = title
                }
            }
        }
    }

    override fun initializedData() {
        val url = url
        if (!TextUtils.isEmpty(url)) {
            // The value is non-null here, since TextUtils.isEmpty is true for both null and "".
            mWebView?.loadUrl(url!!)
        }
    }

    override fun onClick(v: View?) {
        if (v === mBackView) {
            // When onBackPressedSupport reports nothing handled, pop() closes this page.
            if (!onBackPressedSupport()) {
                pop()
            }
        }
    }

    /** Back goes through the page history first. */
    override fun onBackPressedSupport(): Boolean {
        val webView = mWebView
        if (webView != null && webView.canGoBack()) {
            webView.goBack()
            return true
        }
        // With no page history left, the fragment's default back handling decides what happens.
        return super.onBackPressedSupport()
    }

    override fun isStatusBarDarkFont(): Boolean = true

    override fun onDestroyView() {
        // Destroys the WebView to free its resources, and clears the fields so the views are not
        // held after the view hierarchy is gone.
        mWebView?.destroy()
        mWebView = null
        mTitleView = null
        mBackView = null
        super.onDestroyView()
    }
}
