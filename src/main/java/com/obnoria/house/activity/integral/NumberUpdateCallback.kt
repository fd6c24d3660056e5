/*
 * Reacts to one row's NumberView step changes. A count of 0 or less asks whether to delete the
 * row. Any other count is sent through updateCarNum, and the shown count is rolled back if the
 * server does not accept it.
 */
package com.obnoria.house.activity.integral

import com.obnoria.module.callback.OnCallback
import com.obnoria.module.custom.CustomDialog
import com.obnoria.module.custom.NumberView

class NumberUpdateCallback(
    private val binder:CommodityItemBinder,private val position:Int,
    private val numberView: NumberView
) :OnCallback<Int?>{
    /**
     * Seeded with the count shown when the row was bound, and advanced only after the server
     * accepts a change.
     */
    private var lastNum = String.format("%d",numberView.currentNum)

    override fun callback(t: Int?) {
        // A null value counts as 1 and takes the update branch.
        if ((t?:1) <=0){
            CustomDialog.showAlert(binder.activity,"确认要删除这个商品吗?",2,object :OnCallback<Int?>{
                override fun callback(t: Int?) {
                     if (t== null || t!=1){
                        // Declining the delete resets the count to 1, not to lastNum.
                        numberView.edit("1")
                    }else{
                        binder.activity.del(binder.activity.commodityList[position].carId?:"" )
                    }
                }

            })
        }else binder.activity.updateCarNum(binder.activity.commodityList[position].carId?:""  , String.format("%d",numberView.currentNum)  ,object :OnCallback<Int>{
            override fun callback(t1: Int?) {
                if (t1== null || t1 != 1)
                    // If the update does not report 1, the count shown goes back to the last
                    // count the update accepted.
                    numberView.edit(lastNum)
                else {
                    // Accepted counts become the new rollback point before the totals are
                    // recomputed.
                    lastNum = String.format("%d",numberView.currentNum)
                    binder.activity.refreshData()
                }

            }

        })
    }
}
