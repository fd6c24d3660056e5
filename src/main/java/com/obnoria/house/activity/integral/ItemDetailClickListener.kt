package com.obnoria.house.activity.integral

import android.content.Intent
import android.view.View

import com.obnoria.module.callback.IClickListener

/**
 * Opens the product detail screen using the row's goodsId, not its cart id.
 */
class ItemDetailClickListener(private val binder:CommodityItemBinder,private val position:Int):IClickListener{
    override fun onClickView(v: View?) {
        binder.activity.run {
            startActivity(Intent(binder.activity, IntegralShopDetailActivity::class.java)
                .putExtra("id", binder.activity.commodityList[position].goodsId))
        }
    }
}
