/*
 * Click handler that, when a view is tapped, starts OrderDetailActivity from the OrderListFragment
 * it was given, with no extras on the intent.
 */
package com.obnoria.house.fragment.personal

import android.content.Intent
import android.view.View
import com.obnoria.house.activity.order.OrderDetailActivity
import com.obnoria.module.callback.IClickListener

class CommodityDetailClick(mView: OrderListFragment) : IClickListener {
    private var fragment: OrderListFragment

    init {
        fragment = mView
    }

    override fun onClickView(view: View?) {
        fragment.startActivity(Intent(fragment.activity, OrderDetailActivity::class.java))
    }
}
