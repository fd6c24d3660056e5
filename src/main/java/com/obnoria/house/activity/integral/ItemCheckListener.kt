/*
 * Keeps dataMap in step with a row checkbox: checking adds the row's bean at its position and
 * unchecking removes it. cbAll is then checked only when every row is in the map.
 */
package com.obnoria.house.activity.integral

import android.widget.CompoundButton

import kotlinx.android.synthetic.main.activity_integral_car.*

class ItemCheckListener(private val binder:CommodityItemBinder,private val position:Int) :
    CompoundButton.OnCheckedChangeListener {
    override fun onCheckedChanged(buttonView: CompoundButton?, isChecked: Boolean) {
        if (isChecked)
            binder.activity.dataMap[position] = binder.activity.commodityList[position]
        else
            binder.activity.dataMap.remove(position)

        (binder.activity.cbAll).isChecked = binder.activity.dataMap.size == binder.activity.commodityList.size
    }
}
