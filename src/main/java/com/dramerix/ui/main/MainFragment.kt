/*
 * Hosts the three main tabs as child fragments in fl_tab_container and switches between them with
 * show/hide, so each tab keeps its state while hidden. tabs and tabIds share the same order, and
 * current indexes both, which ties each label to its page. initializedView either creates the tabs
 * or reattaches the children the fragment manager restored, then colours the labels to match
 * current.
 */
package com.dramerix.ui.main

import android.graphics.Color
import android.os.Bundle
import android.view.View
import android.widget.TextView
import com.dalrerio.basic.ui.CommonFragment
import com.dramerix.R
import com.dramerix.ui.coupon.CouponFragment
import com.dramerix.ui.home.HomeFragment
import com.dramerix.ui.my.MyFragment
import me.yokeyword.fragmentation.ISupportFragment

/**
 * The signed-in home: the home, coupon and my tabs above a tab bar that switches them.
 */
class MainFragment : CommonFragment() {

    companion object {
        fun newInstance(): MainFragment {
            return MainFragment()
        }
    }

    /**
     * The order must match the order of tabs, because onClick maps a tapped label to a page
     * through its index here.
     */
    private val tabIds = intArrayOf(R.id.tv_tab_home, R.id.tv_tab_coupon, R.id.tv_tab_my)
    private lateinit var tabs: Array<ISupportFragment>
    private var current = 0

    override fun getRootViewLayoutId(): Int = R.layout.fragment_main

    override fun parseArguments(extras: Bundle?) {
    }

    override fun isStatusBarDarkFont() = true

    override fun initializedView(savedInstanceState: Bundle?) {
        // After a restore, the child fragment manager already holds the tabs, so loading new ones
        // would stack duplicates in the container.
        val home = findChildFragment(HomeFragment::class.java)
        if (home == null) {
            tabs = arrayOf(HomeFragment.newInstance(), CouponFragment.newInstance(), MyFragment.newInstance())
            // This loads all three children and shows index 0 while hiding the others.
            loadMultipleRootFragment(R.id.fl_tab_container, 0, *tabs)
        } else {
            // The !! assumes the three tabs are always restored together, since they were loaded
            // together.
            tabs = arrayOf(home, findChildFragment(CouponFragment::class.java)!!, findChildFragment(MyFragment::class.java)!!)
        }
        for (id in tabIds) {
            findViewById<TextView>(id).setOnClickListener(this)
        }
        selectTab(current)
    }

    override fun initializedData() {
    }

    override fun onClick(v: View?) {
        val index = tabIds.indexOf(v!!.id)
        // A tap on the label that is already selected, or on a view that is not a tab label,
        // changes nothing.
        if (index >= 0 && index != current) {
            // showHideFragment shows its first argument and hides its second.
            showHideFragment(tabs[index], tabs[current])
            selectTab(index)
        }
    }

    private fun selectTab(index: Int) {
        current = index
        for (i in tabIds.indices) {
            findViewById<TextView>(tabIds[i]).setTextColor(if (i == index) Color.parseColor("#7E6EF9") else Color.parseColor("#999999"))
        }
    }
}
