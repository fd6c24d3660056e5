/*
 * Handles a create-order response by launching Alipay when the chosen method is "alipay" and
 * WeChat pay otherwise, or by toasting the server message on failure. It uses the same result
 * check as the activity's own subscribers, but it posts no cart update and finishes no screen.
 */
package com.obnoria.house.activity.order

import android.app.Activity
import com.blankj.utilcode.util.ToastUtils
import com.obnoria.module.bean.BaseBean
import com.obnoria.module.bean.PayBean
import com.obnoria.module.bean.ResultBean
import com.obnoria.module.callback.OnCallback
import com.obnoria.module.http.MyObservableSubscriber
import com.obnoria.module.utils.PayUtils

/**
 * orderActivity is the context for Alipay, while activity goes to the base subscriber; pay is the
 * method string compared with "alipay".
 */
class OrderPaySubscriber(private val orderActivity: OrderCreateActivity, private val pay: String, activity: Activity) : MyObservableSubscriber<ResultBean<BaseBean<PayBean>>>(activity) {
    override fun onSuccess(bean: ResultBean<BaseBean<PayBean>>) {
        if (bean.isSuccess) {
            if (pay == "alipay") {
                bean.data?.payParams?.let {
                    // A null payParamsAlipay is passed as an empty string; only a result
                    // containing 9000 produces the success toast.
                    PayUtils.toAliPay(orderActivity, it.payParamsAlipay ?: "", object : OnCallback<String> {
                        override fun callback(params: String?) {
                            if (params != null) {
                                if (params.contains("9000")) {
                                    ToastUtils.showShort("支付成功")
                                }
                            }
                        }
                    })
                }
            } else {
                // Any method other than "alipay" uses WeChat pay, and nothing runs when payParams
                // is null.
                bean.data?.payParams?.let { PayUtils.wechatPay(it) }
            }
        } else {
            ToastUtils.showShort(bean.msg)
        }
    }

    override fun onFailed(content: String?) {
        ToastUtils.showShort(content)
    }
}
