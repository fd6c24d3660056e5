/*
 * Toggles one row's selection only when isGoodsValid is null or nonzero; any other row shows a
 * toast. A toggle updates dataMap, redraws the whole list and recomputes totals through
 * refreshData. cbAll is checked only when every row, rows with isGoodsValid 0 included, is in the
 * map.
 */
package com.obnoria.house.activity.integral

import android.view.View
import android.widget.CheckBox

import com.blankj.utilcode.util.ToastUtils

import kotlinx.android.synthetic.main.activity_integral_car.*

class ItemSelectClickListener(private val binder:CommodityItemBinder,private val position:Int,private val cbSelect:CheckBox) :View.OnClickListener{
    override fun onClick(v: View?) {
        if (binder.activity.commodityList[position].isGoodsValid() ==null || binder.activity.commodityList[position].isGoodsValid() !=0){
            cbSelect.isChecked = !cbSelect.isChecked
            if (cbSelect.isChecked)
                binder.activity.dataMap[position] = binder.activity.commodityList[position]
            else
                binder.activity.dataMap.remove(position)

            binder.activity.commodityAdapter?.notifyDataSetChanged()
            (binder.activity.cbAll).isChecked = binder.activity.dataMap.size == binder.activity.commodityList.size
            binder.activity.refreshData()
        }else ToastUtils.showShort("该商品已下架" )
    }
}
