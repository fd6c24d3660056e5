/*
 * Click listener that holds a HomeFragment and opens CommodityDetailActivity through it; the
 * intent carries no extras.
 */
package com.obnoria.house.fragment

import android.content.Intent
import android.view.View

import com.obnoria.house.activity.commodity.CommodityDetailActivity
import com.obnoria.module.callback.IClickListener

class HomeFragmentInitData1OnItemViewBinding1 constructor(private val fragment: HomeFragment) : IClickListener {

    override fun onClickView(v: View?) {
        fragment.startActivity(
            Intent(fragment.activity, CommodityDetailActivity::class.java)
        )
    }
}
