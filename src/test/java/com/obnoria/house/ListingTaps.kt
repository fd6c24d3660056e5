package com.obnoria.house

import android.app.Dialog
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import org.robolectric.shadows.ShadowDialog

/** What the points and publish tests share: the open alert's buttons, a list's rows, a private field. */
object ListingTaps {

    /** The CustomDialog alert on screen (a loading dialog may have come after it). */
    fun alert(): Dialog = ShadowDialog.getShownDialogs().last { it.isShowing && it.findViewById<View>(R.id.tvCancel) != null }

    /** Taps [button] (R.id.tvComplete, R.id.tvCancel or, in a one-button alert, R.id.tvSure) of the alert on screen. */
    fun answer(button: Int) {
        Screens.idle(100)
        alert().findViewById<View>(button).performClick()
        Screens.idle()
    }

    /** Whether [list] shows [rows] rows of its own (BaseRecyclerAdapter counts its empty view as one). */
    fun shows(list: RecyclerView, rows: Int, rowView: Int) = list.adapter!!.itemCount == rows &&
        list.findViewHolderForAdapterPosition(0)?.itemView?.findViewById<View>(rowView) != null

    @Suppress("UNCHECKED_CAST")
    fun <T> field(owner: Any, name: String): T =
        owner.javaClass.getDeclaredField(name).apply { isAccessible = true }.get(owner) as T
}
