/*
 * Settings screen with three font scales, several links opened in WebActivity, and a customer
 * service popup. initData first checks the radio button that matches the stored FONT_SIZE string,
 * and only then attaches the change listener. Choosing a scale shows an alert whose callback saves
 * the new value and relaunches the app. The popup is created in initView and filled later by
 * getSysCode, which turns the servicePhone code into numbered UserBean entries.
 */
package com.obnoria.house.activity.personal

import android.content.Intent
import android.view.View

import com.blankj.utilcode.util.AppUtils as BlankjAppUtils
import com.obnoria.house.R
import com.obnoria.house.activity.WebActivity
import com.obnoria.house.bean.SysBean
import com.obnoria.house.bean.UserBean
import com.obnoria.house.http.IHttpManager
import com.obnoria.house.popup.PopupCustomer
import com.obnoria.module.activity.BaseActivity
import com.obnoria.module.bean.ResultBean
import com.obnoria.module.callback.IClickListener
import com.obnoria.module.callback.OnCallback
import com.obnoria.module.custom.CustomDialog
import com.obnoria.module.enumer.Constance
import com.obnoria.module.http.HttpRequest
import com.obnoria.module.http.MyObservableSubscriber
import com.obnoria.module.utils.AppUtils
import com.obnoria.module.utils.MyBarUtils
import com.obnoria.module.utils.SharePreUtils

import kotlinx.android.synthetic.main.activity_setting.*

//我的模块---设置
class SettingActivity : BaseActivity(), IClickListener {

    // Created once in initView and reused; getSysCode pushes phone entries into it when they
    // arrive.
    private var popupCustomer: PopupCustomer? = null
    // Rebuilt from scratch on every successful servicePhone response.
    private var serverList: ArrayList<UserBean> = arrayListOf()
    override fun layoutID(): Int {
        return R.layout.activity_setting
    }

    override fun initView() {
        titleView.apply {
            MyBarUtils.setTitleRL(this@SettingActivity, true, this)
        }
        popupCustomer = PopupCustomer(this)
    }

    override fun initData() {
        // Stored as a string and parsed here; the default "1" gives 1.0 and checks rb2, while any
        // value other than 1.2, 1.0 or 0.8 leaves no button checked.
        var size = SharePreUtils.getStr(this, Constance.FONT_SIZE.v1, "1").toFloat()

        if (size == 1.2f) {
            rbGroup.check(R.id.rb1)
        } else if (size == 1.0f) {
            rbGroup.check(R.id.rb2)
        } else if (size == 0.8f) {
            rbGroup.check(R.id.rb3)
        }

        // Attached after the initial check, so restoring the saved size does not open the restart
        // alert.
        rbGroup.setOnCheckedChangeListener { group, checkedId ->
            when (checkedId) {
                R.id.rb1 -> {
                    CustomDialog.showAlert(this, "新的字体大小需要重新启动才能生效，立即重启?", 2,
                        object : OnCallback<Int?> {
                            override fun callback(t: Int?) {
                                // Only a callback value of 1 saves and relaunches; any other value
                                // writes nothing, so the stored size stays as it was.
                                if (t == 1) {
                                    SharePreUtils.saveStr(
                                        this@SettingActivity,
                                        Constance.FONT_SIZE.v1,
                                        "1.2"
                                    )
                                    // The value is written before this call because the process
                                    // restarts right after it.
                                    BlankjAppUtils.relaunchApp()
                                }
                            }
                        })
                }
                R.id.rb2 -> {
                    CustomDialog.showAlert(this, "新的字体大小需要重新启动才能生效，立即重启?", 2,
                        object : OnCallback<Int?> {
                            override fun callback(t: Int?) {
                                if (t == 1) {
                                    SharePreUtils.saveStr(
                                        this@SettingActivity,
                                        Constance.FONT_SIZE.v1,
                                        "1.0"
                                    )
                                    // Same flow as rb1, storing "1.0".
                                    BlankjAppUtils.relaunchApp()
                                }
                            }
                        })
                }

                R.id.rb3 -> {
                    CustomDialog.showAlert(this, "新的字体大小需要重新启动才能生效，立即重启?", 2,
                        object : OnCallback<Int?> {
                            override fun callback(t: Int?) {
                                if (t == 1) {
                                    SharePreUtils.saveStr(
                                        this@SettingActivity,
                                        Constance.FONT_SIZE.v1,
                                        "0.8"
                                    )
                                    // Same flow as rb1, storing "0.8".
                                    BlankjAppUtils.relaunchApp()
                                }
                            }
                        })
                }
            }
        }


        // Loads the customer service numbers; until this succeeds, updateInfo is never called on
        // the popup.
        getSysCode("servicePhone")

        titleView.btnBack.setOnClickListener(this)
        rlAppIntro.setOnClickListener(this)
        rlTechnicalSupport.setOnClickListener(this)
        rlCustomer.setOnClickListener(this)
        rlAgreement.setOnClickListener(this)
        rlPrivacy.setOnClickListener(this)

    }


    override fun onClickView(view: View?) {
        when (view?.id) {
            R.id.btnBack -> {
                finish()
            }
            R.id.rlAppIntro -> {
                // Each row opens WebActivity with its own type extra; the four rows use 3, 4, 7
                // and 8.
                startActivity(Intent(this, WebActivity::class.java).putExtra("type", 3))
            }
            R.id.rlTechnicalSupport -> {
                startActivity(Intent(this, WebActivity::class.java).putExtra("type", 4))
            }
            R.id.rlCustomer -> {
                if (popupCustomer != null) {
                    // Skips showing the popup again while it is already visible.
                    if (popupCustomer?.isShowing == false) {
                        popupCustomer?.showPopupWindow()
                    }
                }

            }
            R.id.rlAgreement -> {
                startActivity(Intent(this, WebActivity::class.java).putExtra("type", 7))
            }
            R.id.rlPrivacy -> {
                startActivity(Intent(this, WebActivity::class.java).putExtra("type", 8))
            }
        }
    }

    //获取客服电话
    private fun getSysCode(typeName: String) {
        HttpRequest.send(IHttpManager.request().getSysCode(null, typeName), object :
            MyObservableSubscriber<ResultBean<MutableList<SysBean>>>(this) {
            override fun onSuccess(t: ResultBean<MutableList<SysBean>>) {
                if (t.isSuccess) {
                    // Cleared before the empty check, so an empty data list leaves serverList
                    // empty while the popup keeps whatever it was last given.
                    serverList.clear()
                    t.data?.apply {
                        // Because apply is inline, this return leaves onSuccess itself.
                        if (isEmpty()) return

                        var i = 1
                        // Only the first SysBean is used; its codeValue is split into separate
                        // numbers, each becoming an entry named 客服 plus a 1-based counter, so two
                        // numbers give 客服1 and 客服2.
                        AppUtils.splitImgs(this[0].codeValue).forEach { phone ->
                            var bean = UserBean()
                            bean.linkPbone = phone
                            bean.name = "客服${i}"
                            serverList.add(bean)
                            i += 1
                        }
                        // Hands the list to the popup only after every entry has been added.
                        popupCustomer?.updateInfo(serverList)
                    }
                }
            }

            // A failed request changes nothing; serverList and the popup keep their current
            // contents.
            override fun onFailed(code: String?) {

            }

        })
    }

}
