/*
 * Copies each non-empty typed count into the row's bean; empty text is ignored and the last count
 * stays. For a selected row, dataMap holds that same bean, and refreshData then updates the
 * totals.
 */
package com.obnoria.house.activity.integral

import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher

class NumTextWatcher(private val binder:CommodityItemBinder,private val position:Int):TextWatcher{
    override fun afterTextChanged(s: Editable?) {

    }
    override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
    }

    override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
        if (TextUtils.isEmpty(s)){
        }else{
            binder.activity.commodityList[position].num = s.toString().toInt()
            if (binder.activity.dataMap[position] !=null) {
                binder.activity.dataMap[position]?.num = s.toString().toInt()
                binder.activity.refreshData()
            }
        }
    }
}
