package com.obnoria.module.adapter

/** The pager adapter over a fixed list of fragments, under the name the screens use. */
typealias MyFragmentPagerAdapter = FragmentPageAdapter
