/*
 * Records the tapped tag's position as filter.selectFive and redraws fiveAdapter, so the five
 * group holds one selection; returning true consumes the tap.
 */
package com.obnoria.house.popup

import android.view.View
import com.zhy.view.flowlayout.FlowLayout
import com.zhy.view.flowlayout.TagFlowLayout

internal class FiveTagClickListener(private val filter: PopupHouseFilter) : TagFlowLayout.OnTagClickListener {
    override fun onTagClick(view: View, position: Int, parent: FlowLayout): Boolean {
        filter.selectFive = position
        filter.fiveAdapter?.notifyDataChanged()
        return true
    }
}
