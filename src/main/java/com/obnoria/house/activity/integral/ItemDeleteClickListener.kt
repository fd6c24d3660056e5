/*
 * Confirms before deleting one row. Only a dialog result of 1 calls the activity's del with that
 * row's carId, or with an empty string when carId is null.
 */
package com.obnoria.house.activity.integral

import android.view.View

import com.obnoria.module.callback.IClickListener
import com.obnoria.module.callback.OnCallback
import com.obnoria.module.custom.CustomDialog

class ItemDeleteClickListener(private val binder:CommodityItemBinder,private val position:Int):IClickListener{
    override fun onClickView(v: View?) {
        CustomDialog.showAlert(binder.activity,"确认要删除这个商品吗？",2,object :OnCallback<Int?>{
            override fun callback(t: Int?) {
                if (t != null && t == 1) {
                    binder.activity.del(binder.activity.commodityList[position].carId?:"")
                }
            }
        })
    }
}
