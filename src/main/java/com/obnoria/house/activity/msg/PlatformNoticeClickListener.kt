/*
 * Opens NoticeDetailActivity from the given PlatformNoticeActivity on any click, with no extras on
 * the Intent.
 */
package com.obnoria.house.activity.msg

import android.content.Intent
import android.view.View
import com.obnoria.module.callback.IClickListener

class PlatformNoticeClickListener(private val activity: PlatformNoticeActivity):IClickListener {
    override fun onClickView(v: View?) {
        activity.startActivity(Intent(activity,NoticeDetailActivity::class.java))
    }
}
