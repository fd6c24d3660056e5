/*
 * Shows web content taken from the "data" extra in a custom web view with a progress bar, under a
 * title bar whose back button closes the activity.
 */
package com.obnoria.house.activity.zcwy

import android.view.View
import android.widget.ProgressBar

import com.obnoria.house.R
import com.obnoria.module.activity.BaseActivity
import com.obnoria.module.callback.IClickListener
import com.obnoria.module.custom.CusWebview
import com.obnoria.module.custom.TitleView
import com.obnoria.module.utils.MyBarUtils
import com.obnoria.module.utils.WebViewUtils

class PropertyComputeActivity : BaseActivity(), IClickListener {
    override fun layoutID(): Int {
        return R.layout.activity_property_compute
    }

    override fun initView() {
        MyBarUtils.setTitleFL(this,false,findViewById<TitleView>(R.id.titleView))
    }

    override fun initData() {
        // Without the extra, an empty string is handed to WebViewUtils.webViewLoad.
        val data=intent.extras?.getString("data")?:""
        // The ProgressBar is passed along with the web view, so the load can report progress
        // through it.
        WebViewUtils.webViewLoad(data,findViewById<CusWebview>(R.id.webContent),findViewById<ProgressBar>(R.id.pb))
        findViewById<TitleView>(R.id.titleView).btnBack.setOnClickListener(this)
    }

    override fun onClickView(view: View?) {
        when(view?.id){
            R.id.btnBack->finish()
        }
    }
}
