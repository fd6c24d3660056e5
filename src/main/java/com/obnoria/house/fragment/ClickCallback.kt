/*
 * Int callback whose when has no branches, so any value does nothing.
 */
package com.obnoria.house.fragment

import com.obnoria.module.callback.OnCallback

class ClickCallback : OnCallback<Int> {
    override fun callback(t: Int?) {
        t?.let {
            when (it) {
            }
        }
    }
}
