/*
 * Opens CommodityDetailActivity when a view is clicked, using the given SellerCommodityFragment's
 * activity as context and launching through that fragment.
 */
package com.obnoria.house.fragment.seller

import android.content.Intent
import android.view.View
import com.obnoria.house.activity.commodity.CommodityDetailActivity
import com.obnoria.module.callback.IClickListener

/**
 *  打开商品详情界面
 *
 */
class OpenCommodityDetailListener(private val fragment : SellerCommodityFragment) : IClickListener{
    override fun onClickView(view: View) {
        // No extras are put on this Intent, so the detail screen receives no commodity id from
        // this listener.
        fragment.startActivity(Intent(fragment.activity,CommodityDetailActivity::class.java))
    }
}
