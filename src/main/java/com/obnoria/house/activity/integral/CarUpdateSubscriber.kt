package com.obnoria.house.activity.integral

import android.app.Activity

import com.blankj.utilcode.util.ToastUtils
import com.obnoria.module.bean.ResultBean
import com.obnoria.module.callback.OnCallback
import com.obnoria.module.http.MyObservableSubscriber

/**
 * Reports a count change. The callback fires only on success, with 1.
 */
class CarUpdateSubscriber(
    private val activity: IntegralCarActivity,private val onCallback: OnCallback<Int>,
    activity1: Activity?
) : MyObservableSubscriber<ResultBean<String>>(activity1){

    override fun onSuccess(t: ResultBean<String>) {
        if (t.isSuccess()){
            onCallback.callback(1)
        }else{
            // On failure the callback is never called, so the caller hears nothing.
            ToastUtils.showShort(t.msg)
        }
    }

    override fun onFailed(t: String?) { 
        ToastUtils.showShort(t)
    }

}
