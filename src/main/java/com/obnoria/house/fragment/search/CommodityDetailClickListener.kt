/*
 * Starts CommodityDetailActivity from the given CommodityFragment when onClickView fires, with no
 * extras, so the detail screen gets no item id.
 */
package com.obnoria.house.fragment.search

import android.content.Intent
import android.view.View
import com.obnoria.house.activity.commodity.CommodityDetailActivity
import com.obnoria.module.callback.IClickListener

class CommodityDetailClickListener(private val fragment:CommodityFragment):IClickListener {

    override fun onClickView(view: View?) {
        fragment.startActivity(Intent(fragment.activity,CommodityDetailActivity::class.java))
    }
}
