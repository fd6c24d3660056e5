package com.obnoria.house

import android.app.Activity
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import org.junit.Assert.assertEquals
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import razerdp.basepopup.BasePopupWindow

/** What the order and property-fee tests share: opening screens, dialogs, list rows, the pay sheet. */
object PayScreens {

    /** The screens a test opened; [closeAll] destroys them, so that none answers a later test's events. */
    private val opened = ArrayList<ActivityController<*>>()

    fun <T : Activity> open(type: Class<T>, intent: Intent? = null): T =
        Robolectric.buildActivity(type, intent).also { opened.add(it) }.setup().get()

    fun closeAll() {
        opened.forEach { it.pause().stop().destroy() }
        opened.clear()
    }

    /** Opens the screen [a] started last, with the Intent it gave. */
    fun <T : Activity> next(a: Activity, type: Class<T>): T {
        val intent = shadowOf(a).nextStartedActivity
        assertEquals(type.name, intent.component!!.className)
        return open(type, intent)
    }

    fun text(a: Activity, id: Int) = a.findViewById<TextView>(id).text.toString()

    /** Row [i] of [rv], laid out if the window has not done it yet. */
    fun row(rv: RecyclerView, i: Int): View {
        if (rv.findViewHolderForAdapterPosition(i) == null) { rv.measure(0, 0); rv.layout(0, 0, 1080, 4000) }
        return rv.findViewHolderForAdapterPosition(i)!!.itemView
    }

    /** Whether [rv] shows [n] rows of data (an empty list shows one row of its own, a TextView). */
    fun shown(rv: RecyclerView, n: Int) = rv.adapter!!.itemCount == n && row(rv, 0) !is TextView

    /** Taps a payment row in the PopupPay that [screen] shows (0 Alipay, 1 WeChat). */
    fun choosePay(screen: Any, row: Int) {
        val popup = screen.javaClass.getDeclaredField("popupPay").apply { isAccessible = true }.get(screen) as BasePopupWindow
        Screens.until("the pay sheet") { popup.isShowing }
        row(popup.findViewById(R.id.rvPay), row).findViewById<View>(R.id.linContent).performClick()
    }

    /** Taps the view with [id] in the dialog shown last (CustomDialog's confirm is tvComplete). */
    fun dialogTap(id: Int) {
        ShadowDialog.getLatestDialog().findViewById<View>(id).performClick()
        Screens.idle()
    }

    /** Taps the view showing [text] in the dialog shown last (a picker's "确定"). */
    fun dialogTapText(text: String) {
        val found = ArrayList<View>()
        ShadowDialog.getLatestDialog().window!!.decorView.findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT)
        found.first { it is TextView && it.text.toString() == text }.performClick()
        Screens.idle()
    }
}
