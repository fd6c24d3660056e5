/*
 * Click listener that opens the shop detail screen from the store activity, without passing any
 * item id extra.
 */
package com.obnoria.house.activity.integral

import android.content.Intent
import android.view.View

import com.obnoria.module.callback.IClickListener

class IntegralStoreDetailClickListener (private val activity: IntegralStoreActivity):IClickListener{

    override fun onClickView(v: View?) {
        activity.startActivity(Intent(activity,IntegralShopDetailActivity::class.java))
    }
}
