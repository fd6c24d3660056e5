/*
 * Click listener that opens NewHouseDetailActivity from the given NewHouseActivity without passing
 * a house id.
 */
package com.obnoria.house.activity.zcwy

import android.content.Intent
import android.view.View
import com.obnoria.module.callback.IClickListener

class OpenNewHouseDetailClick(private val activity: NewHouseActivity) : IClickListener {
    override fun onClickView(view: View?) {
        activity.startActivity(Intent(activity,NewHouseDetailActivity::class.java))
    }
}
