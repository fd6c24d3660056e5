/*
 * Turns the reply to a count update into a toast plus a callback code, which NumberUpdateCallback
 * uses to keep or roll back the count shown. A non-success result and a transport failure are
 * handled alike, with the message toasted.
 */
package com.obnoria.house.activity.integral

import android.app.Activity

import com.blankj.utilcode.util.ToastUtils
import com.obnoria.module.bean.ResultBean
import com.obnoria.module.callback.OnCallback
import com.obnoria.module.http.MyObservableSubscriber

/**
 * Reports a count change: the callback gets 1 on success, 0 on failure.
 */
class CarUpdateSubscriber(
    private val activity: IntegralCarActivity,private val onCallback: OnCallback<Int>,
    activity1: Activity?
) : MyObservableSubscriber<ResultBean<String>>(activity1){

    override fun onSuccess(t: ResultBean<String>) {
        if (t.isSuccess()){
            onCallback.callback(1)
        }else{
            ToastUtils.showShort(t.msg)
            onCallback.callback(0)
        }
    }

    override fun onFailed(t: String?) { 
        ToastUtils.showShort(t)
        onCallback.callback(0)
    }

}
