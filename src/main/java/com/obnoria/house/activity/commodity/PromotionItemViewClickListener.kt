/*
 * Opens the commodity detail screen from the given promotion activity when a view is clicked,
 * without adding any extras.
 */
package com.obnoria.house.activity.commodity

import android.content.Intent
import android.view.View
import com.obnoria.module.callback.IClickListener

internal class PromotionItemViewClickListener(val activity: PromotionMoreActivity)
    : IClickListener{
    override fun onClickView(v: View?) {
        activity.startActivity(Intent(activity, CommodityDetailActivity::class.java))
    }
}
