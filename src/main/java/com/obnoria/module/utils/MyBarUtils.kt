package com.obnoria.module.utils

import android.app.Activity
import android.view.View
import com.blankj.utilcode.util.BarUtils

/**
 * Lays screens under a transparent status bar, with dark icons on light screens, and keeps their
 * title bar below it.
 */
object MyBarUtils {
    fun setTitle(act: Activity, isLight: Boolean) {
        BarUtils.transparentStatusBar(act)
        BarUtils.setStatusBarLightMode(act, isLight)
    }

    /** The title bar grows by the status bar's height, its background running under the bar. */
    fun setTitle(act: Activity, isLight: Boolean, titleView: View) {
        setTitle(act, isLight)
        titleView.setPadding(titleView.paddingLeft, titleView.paddingTop + BarUtils.getStatusBarHeight(),
            titleView.paddingRight, titleView.paddingBottom)
    }

    /** The title bar, a child of a RelativeLayout, moves down by the status bar's height. */
    fun setTitleRL(act: Activity, isLight: Boolean, titleView: View) {
        setTitle(act, isLight)
        BarUtils.addMarginTopEqualStatusBarHeight(titleView)
    }

    /** The title bar, a child of a FrameLayout over the content, moves down by the status bar's height. */
    fun setTitleFL(act: Activity, isLight: Boolean, titleView: View) = setTitleRL(act, isLight, titleView)
}
