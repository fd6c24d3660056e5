package com.obnoria.house.popup

import android.view.View

/**
 * Closes the given spec popup when the view is clicked.
 */
internal class DismissClickListener(
        private val spec: PopupSpec) : View.OnClickListener {
    override fun onClick(v: View?) {
        spec.dismiss()
    }
}
