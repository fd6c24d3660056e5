/*
 * Click listener that sends every click on to onClickView and disables the clicked view for one
 * second, turning it back on from the main thread.
 */
package com.obnoria.module.callback

import android.view.View
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

// 防止多次点击
interface IClickListener : View.OnClickListener, OnClickViewListener {
    override fun onClick(v: View?) {
        if (isFastClick(this, v)) {
            onClickView(v)
        }
    }

    private fun isFastClick(listener: IClickListener, v:View?):Boolean {
        flag = true

        // While disabled the view takes no clicks; a null view is left as it is.
        v?.isEnabled = false

        GlobalScope.launch {
            delay(1000)
            launch(Dispatchers.Main) {
                v?.isEnabled = true
            }
        }
        return flag
    }

    companion object {
        var flag = false
    }
}
