/*
 * Supplies the home pager's pages: the page count and titles come from mTitles, and getItem builds
 * a new fragment for each position.
 */
package com.dramerix.ui.home

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter

/**
 * @description fragment Adapter
 */
class HomeFragmentAdapter(
    fragmentManager: FragmentManager,
    private val mTitles: Array<String>
) :
    FragmentPagerAdapter(
        fragmentManager
    ) {

    override fun getCount() = mTitles.size

    override fun getItem(position: Int): Fragment? {
        var fragment: Fragment? = null
        // Only positions 0 and 1 map to a fragment, the bar list and then the KTV list; any other
        // position returns null.
        when (position) {
            0 -> fragment = BarListFragment.newInstance()
            1 -> fragment = KTVListFragment.newInstance()
        }
        return fragment
    }

    override fun getPageTitle(position: Int): CharSequence? = mTitles[position]
}
