/*
 * Shows single-column option pickers from the pickerview library inside an activity's rootView and
 * passes the chosen item to an OnCallback. showSingle takes strings and hands selection to
 * SingleOptionsSelectListener; showSingle3 takes items of any type and returns the selected
 * element.
 */
package com.obnoria.module.utils

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import com.bigkoo.pickerview.builder.OptionsPickerBuilder
import com.bigkoo.pickerview.listener.OnOptionsSelectListener
import com.bigkoo.pickerview.view.OptionsPickerView
import com.obnoria.module.R
import com.obnoria.module.callback.OnCallback

object SelectUtils {
    /**
     * @param list 数据为 String 类型的列表
     */
    fun showSingle( context: Activity, list: List<String>, onCallback: OnCallback<in String>?) {
        // The list and callback go to SingleOptionsSelectListener, which handles the selection.
        val pvOptions: OptionsPickerView<Any> = OptionsPickerBuilder(context, SingleOptionsSelectListener(list, onCallback))
            .setDecorView(context.findViewById<View>(R.id.rootView) as ViewGroup)
            .build<Any>()
        // Only the first level is given, so the picker shows one column.
        pvOptions.setPicker(list, null, null)
        pvOptions.show()
    }

    /**
     * @param list 数据为任意列表
     */
    fun <T : Any?> showSingle3(context: Activity, list: List<T>, onCallback: OnCallback<T>?) {
        val pvOptions: OptionsPickerView<Any> = OptionsPickerBuilder(context, object : OnOptionsSelectListener {
            override fun onOptionsSelect(options1: Int, options2: Int, options3: Int, v: View?) {
                // options1 is the index of the chosen row in list; an empty list gives no
                // callback.
                if (!list.isNullOrEmpty()) {
                    onCallback?.callback(list[options1])
                }
            }
        })
            .setDecorView(context.findViewById<View>(R.id.rootView) as ViewGroup)
            .build<Any>()
        pvOptions.setPicker(list, null, null)
        pvOptions.show()
    }


}
