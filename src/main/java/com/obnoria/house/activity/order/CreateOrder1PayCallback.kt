/*
 * Shows a success toast and posts an UPDATE_CAR message on EventBus when the payment result string
 * contains 9000; null or any other result is ignored.
 */
package com.obnoria.house.activity.order

import com.obnoria.house.conf.ActionCmd
import com.blankj.utilcode.util.ToastUtils
import com.obnoria.module.bean.MessageBean
import com.obnoria.module.callback.OnCallback
import org.greenrobot.eventbus.EventBus

class CreateOrder1PayCallback : OnCallback<String> {
    override fun callback(params: String?) {
        // 支付成功
        if (params != null && params.contains("9000")) {
            ToastUtils.showShort("支付成功")
            EventBus.getDefault().post(MessageBean(ActionCmd.UPDATE_CAR))
        }
    }
}
