package com.obnoria.module.utils

import android.view.View
import com.bigkoo.pickerview.listener.OnOptionsSelectListener
import com.obnoria.module.callback.OnCallback

/** Hands the row picked in a one-column picker over list to the callback. */
class SingleOptionsSelectListener(private val list: List<String>, private val onCallback: OnCallback<in String>?) :
    OnOptionsSelectListener {
    override fun onOptionsSelect(options1: Int, options2: Int, options3: Int, v: View?) {
        if (options1 in list.indices) onCallback?.callback(list[options1])
    }
}
