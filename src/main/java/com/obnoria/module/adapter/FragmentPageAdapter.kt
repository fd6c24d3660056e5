/*
 * Serves a fixed, caller-built list of fragments to FragmentStatePagerAdapter: position indexes
 * the list directly, and the count is its size.
 */
package com.obnoria.module.adapter

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter

class FragmentPageAdapter(val fm: FragmentManager, val fragments: List<Fragment>)
    : FragmentStatePagerAdapter(fm) {

    override fun getItem(position: Int): Fragment {

        return fragments[position]
    }

    override fun getCount(): Int {

        return fragments.size
    }
}
