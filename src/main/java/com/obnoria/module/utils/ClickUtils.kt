/*
 * Click throttles that compare the current time with a time stored by an earlier call.
 */
package com.obnoria.module.utils

object ClickUtils {
    var lastTime: Long = 0L
    var lastTime2: Long = 0L
    fun isFastClick(): Boolean {
        var curTime = System.currentTimeMillis()
        // lastTime is shared with isFastClick2 and is updated on every call.
        return (curTime - lastTime < 200).apply {
            lastTime = curTime
        }
    }

    fun isFastClick2(): Boolean {
        var curTime = System.currentTimeMillis()
        // Uses the opposite sense: true when at least 300 ms have passed.
        return (curTime - lastTime >= 300).apply {
            lastTime = curTime
        }
    }

    fun isFastClick3(): Boolean {
        var curTime = System.currentTimeMillis()
        return (curTime - lastTime2 > 500).apply {
            lastTime2 = curTime
        }
    }

    private var curTime: Long = 0
    fun isMultiClick(ms: Long): Boolean {
        // curTime moves only on an accepted click, so the window runs from that click.
        if (System.currentTimeMillis() - curTime > ms) {
            curTime = System.currentTimeMillis()
            return false
        }
        return true
    }
}
