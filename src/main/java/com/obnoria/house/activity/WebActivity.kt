/*
 * Shows web content chosen by the "type" int extra. Types 1 and 10 load the URL passed in the
 * "data" extra, and type 5 loads a fixed string. Types 2, 3, 4, 6, 7 and 8 set a title and fetch
 * their content through getSysCode using a system code key; the codeValue of the first result is
 * then loaded into the web view. All loading goes through WebViewUtils.webViewLoad, using the same
 * webContent view and pb progress bar. The back button is the only click this activity handles.
 */
package com.obnoria.house.activity

import android.view.View
import android.widget.ProgressBar

import com.obnoria.house.R
import com.obnoria.house.bean.SysBean
import com.obnoria.house.http.IHttpManager
import com.obnoria.module.activity.BaseActivity
import com.obnoria.module.bean.ResultBean
import com.obnoria.module.callback.IClickListener
import com.obnoria.module.custom.CusWebview
import com.obnoria.module.http.HttpRequest
import com.obnoria.module.http.MyObservableSubscriber
import com.obnoria.module.utils.MyBarUtils
import com.obnoria.module.utils.WebViewUtils

import kotlinx.android.synthetic.main.activity_web.*

class WebActivity : BaseActivity(), IClickListener {

    // Read once in initData. When the extra is absent it defaults to 0, which falls to the else
    // branch.
    private var type = 0
    private var keyName = ""


    override fun initView() {
        MyBarUtils.setTitle(this, true, titleView)
    }

    override fun initData() {

        type = intent.getIntExtra("type", 0)
        // For example, type 7 sets the title to the user agreement and requests the
        // "userAgreement" code. The page appears only after that request succeeds.
        when (type) {

          1-> {

              // Type 1 does not change tvTitle, so the title stays as set up by
              // MyBarUtils.setTitle. A missing "data" extra becomes an empty URL.
              val url = intent.extras?.getString("data") ?: ""
                WebViewUtils.webViewLoad(url,
                    findViewById<CusWebview>(R.id.webContent),
                    findViewById<ProgressBar>(R.id.pb))


            }

            2 -> {
                titleView.tvTitle.text = "买卖流程"
                getSysCode("businessProcess")
            }
            3 -> {
                titleView.tvTitle.text = "软件介绍"
                getSysCode("softIntro")
            }
            4 -> {
                titleView.tvTitle.text = "技术支持"
                getSysCode("skill")
            }

            5 -> {
                titleView.tvTitle.text = "客服热线"
                val url = " 客服热线客服热线客服热线客服热线客服热线客服热线客服热线"
                WebViewUtils.webViewLoad(url,
                    findViewById<CusWebview>(R.id.webContent),
                    findViewById<ProgressBar>(R.id.pb))
            }

            6 -> {
                titleView.tvTitle.text = "积分说明"
               getSysCode("integralDescription")
            }

            7 -> {
                titleView.tvTitle.text = "用户协议"
                getSysCode("userAgreement")
            }

            8 -> {
                titleView.tvTitle.text = "隐私政策"
                getSysCode("privacyAgreement")
            }

            10 -> {
                titleView.tvTitle.text = "房贷计算"

                val url = intent.extras?.getString("data") ?: ""
                WebViewUtils.webViewLoad(url,
                    findViewById<CusWebview>(R.id.webContent),
                    findViewById<ProgressBar>(R.id.pb))
            }

            else -> {
                val url = ""
                WebViewUtils.webViewLoad(url,
                    findViewById<CusWebview>(R.id.webContent),
                    findViewById<ProgressBar>(R.id.pb))
            }


        }



        // Set after the when block so that the back button works for every type.
        titleView.btnBack.setOnClickListener(this)
    }


    override fun layoutID(): Int {
        return R.layout.activity_web
    }


    override fun onClickView(view: View?) {
        when (view?.id) {
            R.id.btnBack -> {
                finish()
            }

        }
    }


    private fun getSysCode(typeName: String) {
        val httpManager = IHttpManager.request()
        val observable = httpManager.getSysCode(null,typeName)
        HttpRequest.send(observable,

            object : MyObservableSubscriber<ResultBean<List<SysBean>>>(this) {
                override fun onSuccess(t: ResultBean<List<SysBean>>) {
                    // Loads a page only when the success flag is set and the data is non-empty.
                    // Only the first element is used, and a null codeValue is passed as an empty
                    // string.
                    if (t.isSuccess) {
                        val list = t.data
                        if (!list.isNullOrEmpty()) {

                            WebViewUtils.webViewLoad(list[0].codeValue ?: "",
                                findViewById<CusWebview>(R.id.webContent),
                                findViewById<ProgressBar>(R.id.pb))

                        }

                    }


                }

                override fun onFailed(t: String) {

                }

            }
        )
    }
}
