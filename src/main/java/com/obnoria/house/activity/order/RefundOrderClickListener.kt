/*
 * Click listener that opens RefundOrderActivity from the given OrderDetailActivity without any
 * extras.
 */
package com.obnoria.house.activity.order

import android.content.Intent
import android.view.View

import com.obnoria.module.callback.IClickListener

/**
 * It uses startActivity, so no result returns to OrderDetailActivity.
 */
class RefundOrderClickListener(val activity: OrderDetailActivity) :IClickListener{
    override fun onClickView(v: View?) {
        activity.startActivity(Intent(activity, RefundOrderActivity::class.java))
    }
}
