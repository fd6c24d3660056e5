/*
 * Opens RentingDetailActivity from the given RentingFragment on click, without a houseId extra,
 * unlike RentingFragment's own row listener.
 */
package com.obnoria.house.fragment.home

import android.content.Intent
import android.view.View
import com.obnoria.house.activity.zcwy.RentingDetailActivity
import com.obnoria.module.callback.IClickListener

class RentingDetailClickListener(private val fragment: RentingFragment) : IClickListener {

    override fun onClickView(v: View) {
        fragment.startActivity(Intent(fragment.activity,RentingDetailActivity::class.java))
    }
}
