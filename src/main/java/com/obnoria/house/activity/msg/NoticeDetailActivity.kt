/*
 * Shows one message passed in as the Serializable extra "data". Its title goes into a TextView,
 * its createTime is formatted by AppUtils.splitTime, and its detail is loaded into a WebView
 * through WebViewUtils. The title bar's back button closes the screen.
 */
package com.obnoria.house.activity.msg

import android.view.View
import android.webkit.WebView
import android.widget.TextView

import com.obnoria.house.R
import com.obnoria.house.bean.MsgBean
import com.obnoria.module.activity.BaseActivity
import com.obnoria.module.callback.IClickListener
import com.obnoria.module.custom.TitleView
import com.obnoria.module.utils.AppUtils
import com.obnoria.module.utils.MyBarUtils
import com.obnoria.module.utils.WebViewUtils

class NoticeDetailActivity : BaseActivity(), IClickListener {

    private var msgBean: MsgBean? = null

    override fun layoutID(): Int {
        return R.layout.activity_notice_detail
    }

    override fun initView() {
        MyBarUtils.setTitle(this, true, findViewById(R.id.titleView))
    }

    override fun initData() {
        // If the extra is missing, msgBean stays null and the views keep their layout defaults.
        // The back button is still wired below.
        msgBean = intent.extras?.getSerializable("data") as MsgBean?
        msgBean?.let { msg ->
            findViewById<TextView>(R.id.tvTitleContent).text = msg.title
            findViewById<TextView>(R.id.tvTime).text = AppUtils.splitTime(msg.createTime)
            // A null detail is passed as an empty string, so the WebView call always gets a
            // non-null value.
            WebViewUtils.webViewLoad(msg.detail ?: "", findViewById<WebView>(R.id.webView))
        }
        findViewById<TitleView>(R.id.titleView).btnBack.setOnClickListener(this)
    }

    override fun onClickView(v: View?) {
        when (v?.id) {
            R.id.btnBack -> {
                finish()
            }
        }
    }
}
