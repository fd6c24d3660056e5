package com.obnoria.house.activity.commodity

import android.view.View
import com.obnoria.module.callback.IClickListener

// Click listener that ignores every click
class EmptyClickListener internal constructor() :
    IClickListener {
    /**
     * Use this where a listener is required but a click should do nothing.
     */
    override fun onClickView(view: View?) {
        return
    }
}
