/*
 * Handles a cart delete reply. On success it clears the activity's selection map, refetches the
 * first cart page and then passes 1 to the callback. Otherwise it only toasts the message and
 * never calls the callback.
 */
package com.obnoria.house.activity.integral

import android.app.Activity

import com.blankj.utilcode.util.ToastUtils
import com.obnoria.module.bean.ResultBean
import com.obnoria.module.callback.OnCallback
import com.obnoria.module.http.MyObservableSubscriber

class CarDeleteSubscriber(
    private val activity: IntegralCarActivity, private val onCallback: OnCallback<Int>,
    activity1: Activity?
) : MyObservableSubscriber<ResultBean<String>>(activity1){

    override fun onSuccess(t: ResultBean<String>) {
        if (t.isSuccess()){
            activity.dataMap.clear()
            activity.getCommodityList(false)
            onCallback.callback(1)
        }else{
            ToastUtils.showShort(t.msg)
        }
    }

    override fun onFailed(t: String?) { 
        ToastUtils.showShort(t)
    }

}
