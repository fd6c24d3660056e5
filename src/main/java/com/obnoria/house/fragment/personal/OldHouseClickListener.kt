/*
 * On any click, starts OldHouseDetailActivity from the given CollectHouseFragment's activity, with
 * no extras on the Intent.
 */
package com.obnoria.house.fragment.personal

import android.content.Intent
import android.view.View
import com.obnoria.house.activity.zcwy.OldHouseDetailActivity
import com.obnoria.module.callback.IClickListener

class OldHouseClickListener(private val fragment: CollectHouseFragment) : IClickListener {
    override fun onClickView(clickedView: View) {
        fragment.startActivity(Intent(fragment.activity, OldHouseDetailActivity::class.java))
    }
}
