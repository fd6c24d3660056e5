package com.obnoria.house.popup

import android.view.View
import razerdp.basepopup.BasePopupWindow

/**
 * Closes the popup (a PopupHouseFilter or a PopupSpec) when the view is clicked. This listener
 * reports no selection itself.
 */
internal class DismissClickListener(private val popup: BasePopupWindow) : View.OnClickListener {
    override fun onClick(v: View?) {
        popup.dismiss()
    }
}
