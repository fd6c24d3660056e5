/*
 * Opens CommodityDetailActivity from the given activity; unlike the row binder, it puts no
 * commodity id extra.
 */
package com.obnoria.house.activity.commodity

import android.content.Intent
import android.view.View
import com.obnoria.module.callback.IClickListener

class OpenDetailClickListener(val activity:MorePresaleActivity): IClickListener {
    override fun onClickView(v: View?) {
        activity.startActivity(Intent(activity,CommodityDetailActivity::class.java))
    }
}
