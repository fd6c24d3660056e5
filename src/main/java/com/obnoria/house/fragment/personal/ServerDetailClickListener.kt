/*
 * Opens ServerDetailActivity when clicked, using the given fragment's activity as the context.
 */
package com.obnoria.house.fragment.personal

import android.content.Intent
import android.view.View
import com.obnoria.house.activity.commodity.ServerDetailActivity
import com.obnoria.module.callback.IClickListener

class ServerDetailClickListener(private val fragment:CollectServerFragment):IClickListener {
    override fun onClickView(view: View) {
        fragment.startActivity(Intent(fragment.activity,ServerDetailActivity::class.java))
    }
}
