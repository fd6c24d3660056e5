/*
 * Opens CommodityReplaceDetailActivity from the given CommodityReplaceActivity. Unlike the list's
 * item click, it passes no id extra.
 */
package com.obnoria.house.activity.commodity

import android.content.Intent
import android.view.View

import com.obnoria.module.callback.IClickListener

class CommodityReplaceDetailClickListener(private val activity: CommodityReplaceActivity) : IClickListener {

    override fun onClickView(view: View?) {
        activity.startActivity(Intent(activity, CommodityReplaceDetailActivity::class.java))
    }
}
