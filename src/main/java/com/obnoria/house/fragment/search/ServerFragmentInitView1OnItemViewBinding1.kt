/*
 * Click handler that opens ServerDetailActivity from the given fragment's activity without any
 * extras.
 */
package com.obnoria.house.fragment.search

import android.content.Intent
import android.view.View
import com.obnoria.house.activity.commodity.ServerDetailActivity
import com.obnoria.module.callback.IClickListener

//服务
internal class ServerFragmentInitView1OnItemViewBinding1(var fragment: ServerFragment) :
    IClickListener {
    /**
     * Calls go through the fragment, so it must be attached when the click arrives.
     */
    public override fun onClickView(view: View) {
        fragment.startActivity(
            Intent(
                fragment.requireActivity(),
                ServerDetailActivity::class.java
            )
        )
    }
}
