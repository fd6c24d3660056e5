package com.obnoria.house.popup

import android.view.View

/**
 * Closes the popup. This listener reports no selection itself.
 */
internal class DismissClickListener(private val filter: PopupHouseFilter) : View.OnClickListener {
    override fun onClick(v: View) {
        filter.dismiss()
    }
}
