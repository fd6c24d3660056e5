/*
 * Starts NewHouseDetailActivity from the held NewHouseFragment whenever onClickView fires; the
 * clicked view is ignored and the intent carries no extras.
 */
package com.obnoria.house.fragment.home

import android.content.Intent
import android.view.View

import com.obnoria.house.activity.zcwy.NewHouseDetailActivity
import com.obnoria.module.callback.IClickListener

class NewHouseDetailClickListener(private val fragment: NewHouseFragment) :
    IClickListener {

    override fun onClickView(view: View?) {
        fragment.startActivity(Intent(fragment.activity,
            NewHouseDetailActivity::class.java))
    }

}
