/*
 * Opens ServerDetailActivity from the given fragment's host activity on any click, passing no
 * extras.
 */
package com.obnoria.house.fragment.seller

import android.content.Intent
import android.view.View

import com.obnoria.house.activity.commodity.ServerDetailActivity
import com.obnoria.module.callback.IClickListener

class ServerDetailClickListener(val fragment: SellerServerFragment) : IClickListener {
    override fun onClickView(view: View?) {
        fragment.startActivity(Intent(fragment.activity, ServerDetailActivity::class.java))
    }
}
