/*
 * Maps each AppBarLayout offset change to EXPANDED, COLLAPSED or IDLE and passes it to the
 * subclass's onStateChanged. It reports on every offset event, so subclasses are called again even
 * when the state is unchanged.
 */
package com.obnoria.module.callback

import com.google.android.material.appbar.AppBarLayout
import com.google.android.material.appbar.AppBarLayout.OnOffsetChangedListener
import kotlin.math.abs

abstract class AppBarStateChangeListener : OnOffsetChangedListener {
    enum class State {
        EXPANDED,
        COLLAPSED,
        IDLE
    }

    abstract fun onStateChanged(appBarLayout: AppBarLayout, state: State)

    override fun onOffsetChanged(appBarLayout: AppBarLayout, verticalOffset: Int) {
        val state = State.IDLE
        var sta: State
        when {
            verticalOffset == 0 -> {
                sta = State.EXPANDED
                onStateChanged(appBarLayout, sta)
            }
            // The offset runs from 0 down to minus the scroll range, so abs is compared; with
            // totalScrollRange 200, -200 gives COLLAPSED and -120 gives IDLE.
            abs(verticalOffset) >= appBarLayout.totalScrollRange -> {
                sta = State.COLLAPSED
                onStateChanged(appBarLayout, sta)
            }
            else -> {
                sta = State.IDLE
                onStateChanged(appBarLayout, sta)
            }
        }
    }
}
