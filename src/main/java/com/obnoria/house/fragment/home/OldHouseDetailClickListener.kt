/*
 * Starts OldHouseDetailActivity from the given OldHouseFragment's host activity whenever
 * onClickView is called, adding no extras, so the detail screen receives no houseId.
 */
package com.obnoria.house.fragment.home

import android.content.Intent
import android.view.View
import com.obnoria.house.activity.zcwy.OldHouseDetailActivity
import com.obnoria.module.callback.IClickListener

private class OldHouseDetailClickListener(private val fragment: OldHouseFragment) :
    IClickListener {
    override fun onClickView(v: View) {
        fragment.startActivity(
            Intent(
                fragment.activity,
                OldHouseDetailActivity::class.java
            )
        )
    }
}
