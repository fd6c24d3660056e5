/*
 * Records the tapped tag's position as filter.selectFour and redraws fourAdapter, so the four
 * group holds one selection; returning true consumes the tap.
 */
package com.obnoria.house.popup

import android.view.View
import com.zhy.view.flowlayout.FlowLayout
import com.zhy.view.flowlayout.TagFlowLayout

internal class FourTagClickListener(private val filter: PopupHouseFilter) :
    TagFlowLayout.OnTagClickListener {
    override fun onTagClick(
        view: View,
        position: Int,
        parent: FlowLayout
    ): Boolean {
        filter.selectFour = position
        filter.fourAdapter?.notifyDataChanged()
        return true
    }
}
