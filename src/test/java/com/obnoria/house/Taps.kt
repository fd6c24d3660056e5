package com.obnoria.house

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.NumberPicker
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.obnoria.module.adapter.BaseRecyclerAdapter
import org.junit.Assert.assertEquals
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import java.time.Duration

/** What the account and shell tests do as the user: type, tap, answer dialogs and pickers, follow the next screen. */
object Taps {
    val app get() = RuntimeEnvironment.getApplication()

    /** Lets [ms] of the main looper's clock pass, so posted frames (layout) and delayed tasks run. */
    fun frames(ms: Long = 100) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
        Screens.idle(200)
    }

    fun type(activity: Activity, id: Int, text: String) = activity.findViewById<EditText>(id).setText(text)

    fun click(activity: Activity, id: Int, ms: Long = 400) {
        activity.findViewById<View>(id).performClick()
        Screens.idle(ms)
    }

    /** The message of the newest CustomDialog alert. */
    fun alert(): String = ShadowDialog.getLatestDialog().findViewById<TextView>(R.id.tvContent).text.toString()

    /** Taps a button of the newest dialog: R.id.tvComplete (or tvSure) confirms, R.id.tvCancel refuses. */
    fun answer(id: Int) {
        ShadowDialog.getLatestDialog().findViewById<View>(id).performClick()
        Screens.idle(400)
    }

    /** The first view, depth first, of the newest dialog that passes [test]. */
    private fun inDialog(test: (View) -> Boolean): View {
        fun find(v: View): View? = if (test(v)) v
            else (v as? ViewGroup)?.let { g -> (0 until g.childCount).asSequence().mapNotNull { find(g.getChildAt(it)) }.firstOrNull() }
        return find(ShadowDialog.getLatestDialog().window!!.decorView)!!
    }

    /** Confirms the open picker on the rows it opened on. */
    fun pick() {
        inDialog { it is TextView && it.text.toString() == "确定" }.performClick()
        Screens.idle(400)
    }

    /** The rows the open picker's first wheel lists. */
    fun wheel(): List<String> = (inDialog { it is NumberPicker } as NumberPicker).displayedValues.toList()

    /** How many rows a list shows, not counting the "no data" row of an empty BaseRecyclerAdapter. */
    fun size(list: RecyclerView): Int {
        val adapter = list.adapter ?: return 0
        return if (adapter.itemCount == 1 && adapter.getItemViewType(0) == 1 && adapter is BaseRecyclerAdapter<*>) 0 else adapter.itemCount
    }

    /** The row at [position] of a list, laid out as the screen shows it. */
    fun row(list: RecyclerView, position: Int): View {
        val width = if (list.width > 0) list.width else 1080
        list.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(6000, View.MeasureSpec.AT_MOST))
        list.layout(0, 0, list.measuredWidth, list.measuredHeight)
        return list.findViewHolderForAdapterPosition(position)!!.itemView
    }

    private val started = ArrayList<ActivityController<*>>()

    /** Starts [cls] with [intent] as its caller does; [closeAll] ends it after the test. */
    fun <T : Activity> start(cls: Class<T>, intent: Intent = Intent()): T =
        Robolectric.buildActivity(cls, intent.setClass(app, cls)).also { started.add(it) }.setup().get()

    /** The Intent of the next screen the app started, past any other it started before. */
    fun next(cls: Class<*>): Intent {
        var intent = shadowOf(app).nextStartedActivity
        while (intent != null && intent.component?.className != cls.name) intent = shadowOf(app).nextStartedActivity
        assertEquals(cls.name, intent?.component?.className)
        return intent!!
    }

    /** Starts the next screen the app asked for, with the Intent it gave. */
    fun <T : Activity> follow(cls: Class<T>): T = start(cls, next(cls))

    /** Ends the screens a test started, so their event subscribers leave with them. */
    fun closeAll() {
        started.reversed().forEach { runCatching { it.pause().stop().destroy() } }
        started.clear()
        MyApp.userBean = null
        MyApp.areaId = null
        MyApp.areaName = null
        MyApp.cityList = null
    }
}
