/*
 * Sets selectOne, selectTwo and selectThree to -1, which matches no tag position, and redraws
 * those three groups; selectFour and selectFive are left as they are.
 */
package com.obnoria.house.popup

import android.view.View

internal class ResetSelectionClickListener(private val filter: PopupHouseFilter) : View.OnClickListener {
    override fun onClick(v: View) {
        filter.selectOne = -1
        filter.selectTwo = -1
        filter.selectThree = -1
        filter.oneAdapter?.notifyDataChanged()
        filter.twoAdapter?.notifyDataChanged()
        filter.threeAdapter?.notifyDataChanged()
    }
}
