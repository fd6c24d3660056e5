/*
 * Opens CommodityDetailActivity from the given fragment when clicked; unlike the row click in that
 * fragment, no "id" extra is added.
 */
package com.obnoria.house.fragment.personal

import android.content.Intent
import android.view.View

import com.obnoria.house.activity.commodity.CommodityDetailActivity
import com.obnoria.module.callback.IClickListener

class CommodityDetailClickListener(private val fragment: CollectCommodityFragment) : IClickListener {
    override fun onClickView(view: View?) {
        fragment.startActivity(Intent(fragment.activity, CommodityDetailActivity::class.java))
    }

}
