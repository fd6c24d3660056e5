/*
 * Lets the signed-in user move their account to a new phone number by verifying SMS codes sent to
 * both the old and the new number. Each get-code button starts its own 60-second TimeCount.
 * getTimestamp then fetches a server timestamp and MD5-hashes it with the phone and app name into
 * a secret, and getValidCode requests the SMS with that secret. Any failure cancels that countdown
 * and calls onFinish to restore the button. Submitting checks all four fields, copies them into
 * param, and updateInfo posts them; on success the new number goes back to the caller.
 */
package com.obnoria.house.activity.personal

import android.content.Intent
import android.os.CountDownTimer
import android.text.TextUtils
import android.view.View

import com.blankj.utilcode.util.ToastUtils
import com.obnoria.house.MyApp
import com.obnoria.house.R
import com.obnoria.house.bean.MsgBean
import com.obnoria.house.http.IHttpManager
import com.obnoria.house.utils.KeyUtils
import com.obnoria.module.activity.BaseActivity
import com.obnoria.module.bean.ResultBean
import com.obnoria.module.callback.IClickListener
import com.obnoria.module.http.HttpRequest
import com.obnoria.module.http.MyObservableSubscriber
import com.obnoria.module.util.RegexUtils
import com.obnoria.module.utils.MD5Utils
import com.obnoria.module.utils.MyBarUtils
import kotlinx.android.synthetic.main.activity_change_phone.*

/**
 * 更改手机号
 */
class ChangePhoneActivity : BaseActivity(), IClickListener {

    // Request body for updateInfo. It is filled only after every submit check passes, and its keys
    // are overwritten on each submit. updateInfo reads phoneNow back after success.
    private val param = HashMap<String, String>()
    // timeCount1 (type 0) drives the old-phone button tvGetValidCode, and timeCount2 (type 1)
    // drives tvGetNewValid. Both are lateinit and created in initView, so they must exist before
    // any click or network callback uses them.
    private lateinit var timeCount1: TimeCount
    private lateinit var timeCount2: TimeCount

    override fun layoutID(): Int {
        return R.layout.activity_change_phone
    }

    override fun initView() {
        MyBarUtils.setTitleRL(this, true, titleView)
        timeCount1 = TimeCount(this, 0, 60000L, 1000L)
        timeCount2 = TimeCount(this, 1, 60000L, 1000L)
    }

    override fun onDestroy() {
        // The isInitialized checks keep a destroy that happens before initView from throwing.
        // Cancelling stops later ticks from writing to the views of a finished activity.
        if (::timeCount1.isInitialized) timeCount1.cancel()
        if (::timeCount2.isInitialized) timeCount2.cancel()
        super.onDestroy()
    }

    override fun initData() {
        val item = MyApp.userBean
        if (null != item) {
            // The old number cannot be edited here; phone is preferred and account is the
            // fallback. With no userBean the field stays editable and empty, so the user types it.
            editOldPhone.isEnabled = false
            if (!TextUtils.isEmpty(item.phone)) {
                editOldPhone.setText(item.phone)
            } else {
                editOldPhone.setText(item.account)
            }
        }

        titleView.btnBack.setOnClickListener(this)
        tvGetValidCode.setOnClickListener(this)
        tvGetNewValid.setOnClickListener(this)
        tvChange.setOnClickListener(this)
    }

    override fun onClickView(view: View?) {
        when (view?.id) {
            R.id.btnBack -> finish()

            // 获取验证码
            R.id.tvGetValidCode -> {
                val oldPhone = editOldPhone.text.toString().trim()
                if (TextUtils.isEmpty(oldPhone)) {
                    ToastUtils.showShort("请输入旧手机号")
                    return
                }
                if (!RegexUtils.isPhone(oldPhone)) {
                    ToastUtils.showShort("请输入正确的手机号")
                    return
                }

                //若是60秒倒计时
                timeCount1.start()
                getTimestamp(0, oldPhone)
            }
            // 获取新手机验证码
            R.id.tvGetNewValid -> {
                val newPhone = editNewPhone.text.toString().trim()
                if (TextUtils.isEmpty(newPhone)) {
                    ToastUtils.showShort("请输入新手机号")
                    return
                }
                if (!RegexUtils.isPhone(newPhone)) {
                    ToastUtils.showShort("请输入正确的手机号")
                    return
                }
                //若是60秒倒计时
                timeCount2.start()
                // Same flow for the new number, with type 1 selecting timeCount2 and
                // tvGetNewValid.
                getTimestamp(1, newPhone)
            }
            R.id.tvChange -> {
                val oldPhone = editOldPhone.text.toString().trim()
                val validCode = editValidCode.text.toString().trim()
                val newPhone = editNewPhone.text.toString().trim()
                val newValidCode = editNewValidCode.text.toString().trim()
                // Checks run in field order and return at the first failure, so only one toast
                // shows at a time. param is left untouched until all of them pass.
                if (TextUtils.isEmpty(oldPhone)) {
                    ToastUtils.showShort("请输入旧手机号")
                    return
                }
                if (!RegexUtils.isPhone(oldPhone)) {
                    ToastUtils.showShort("请输入正确的手机号")
                    return
                }
                if (TextUtils.isEmpty(validCode)) {
                    ToastUtils.showShort("请输入验证码")
                    return
                }
                if (TextUtils.isEmpty(newPhone)) {
                    ToastUtils.showShort("请输入新手机号")
                    return
                }
                if (!RegexUtils.isPhone(newPhone)) {
                    ToastUtils.showShort("请输入正确的手机号")
                    return
                }
                if (TextUtils.isEmpty(newValidCode)) {
                    ToastUtils.showShort("请输入验证码")
                    return
                }
                param["phone"] = oldPhone
                param["msgCode"] = validCode
                param["phoneNow"] = newPhone
                param["msgCodeNow"] = newValidCode

                updateInfo()
            }
        }
    }
    // First of two chained requests; type 0 means the old phone and 1 the new one. The secret is
    // MD5 of phone, then server timestamp, then appName, joined as plain strings. For example,
    // phone "A" with data "T" hashes "A" + "T" + appName.
    private fun getTimestamp(type: Int, phone: String) {
        HttpRequest.send(IHttpManager.request().getSysTimestamp(phone), object : MyObservableSubscriber<ResultBean<String>>() {
            override fun onSuccess(t: ResultBean<String>) {
                if (t.isSuccess()) {
                    val secret = MD5Utils.encode(phone + t.data + KeyUtils.appName())
                    getValidCode(type, phone, secret)
                } else {
                    ToastUtils.showShort(t.msg)
                    // cancel alone does not call onFinish, so onFinish is invoked by hand. Without
                    // it the button would stay disabled, showing its last count.
                    if (type == 1) {
                        timeCount2.cancel()
                        timeCount2.onFinish()
                    } else {
                        timeCount1.cancel()
                        timeCount1.onFinish()
                    }
                }
            }

            override fun onFailed(t: String) {
                if (type == 1) {
                    timeCount2.cancel()
                    timeCount2.onFinish()
                } else {
                    timeCount1.cancel()
                    timeCount1.onFinish()
                }
                ToastUtils.showShort(t)
            }
        })
    }

    // Second request of the chain, sending the phone with the secret from getTimestamp. On success
    // the countdown keeps running, so the button stays locked until the 60 seconds end. Any
    // failure restores the button for that type.
    private fun getValidCode(type: Int, phone2: String, secret: String) {
        HttpRequest.send(IHttpManager.request().getValidCode(phone2, secret), object : MyObservableSubscriber<ResultBean<MsgBean>>(this) {
            override fun onSuccess(t: ResultBean<MsgBean>) {
                if (t.isSuccess()) {
                    val bean = t.data
                } else {
                    if (type == 1) {
                        timeCount2.cancel()
                        timeCount2.onFinish()
                    } else {
                        timeCount1.cancel()
                        timeCount1.onFinish()
                    }
                    ToastUtils.showShort(t.msg)
                }
            }

            override fun onFailed(t: String) {
                if (type == 1) {
                    timeCount2.cancel()
                    timeCount2.onFinish()
                } else {
                    timeCount1.cancel()
                    timeCount1.onFinish()
                }
                ToastUtils.showShort(t)
            }
        })
    }

    // Countdown bound to one button of the activity, chosen by type: 1 is the new-phone button,
    // and any other value is the old-phone button. The three-argument constructor leaves type at
    // 0.
    class TimeCount : CountDownTimer {
        var type: Int = 0
        private val activity: ChangePhoneActivity

        constructor(activity: ChangePhoneActivity, millisInFuture: Long, countDownInterval: Long) : super(millisInFuture, countDownInterval) {
            this.activity = activity
        }

        constructor(activity: ChangePhoneActivity, type: Int, millisInFuture: Long, countDownInterval: Long) : super(millisInFuture, countDownInterval) {
            this.activity = activity
            this.type = type
        }


        /**
         * Restores the label, enabled state and green background. It is also called directly after
         * request failures, not only when time runs out.
         */
        override fun onFinish() {// 计时完毕时触发
            if (type == 1) {
                activity.tvGetNewValid.text = "获取验证码"
                activity.tvGetNewValid.isEnabled = true
                activity.tvGetNewValid.setBackgroundResource(R.drawable.bg_arc_green_4)
            } else {
                activity.tvGetValidCode.text = "获取验证码"
                activity.tvGetValidCode.isEnabled = true
                activity.tvGetValidCode.setBackgroundResource(R.drawable.bg_arc_green_4)
            }
        }

        override fun onTick(millisUntilFinished: Long) {// 计时过程显示
            if (type == 1) {
                activity.tvGetNewValid.isEnabled = false
                // The shown seconds are millisUntilFinished divided by 1000 with integer division,
                // so 42500 ms displays as "42秒".
                activity.tvGetNewValid.text = (millisUntilFinished / 1000).toString() + "秒"
                activity.tvGetNewValid.setBackgroundResource(R.drawable.bg_arc_cc_fill_4)
            } else {
                activity.tvGetValidCode.isEnabled = false
                activity.tvGetValidCode.text = (millisUntilFinished / 1000).toString() + "秒"
                activity.tvGetValidCode.setBackgroundResource(R.drawable.bg_arc_cc_fill_4)
            }
        }
    }

    // Sends the four values collected on submit. The server message is toasted whether or not the
    // update succeeded. On success the new number is returned as the "phone" extra with RESULT_OK
    // and the screen closes; on failure the screen stays open for another try.
    private fun updateInfo() {
        HttpRequest.send(IHttpManager.request().updateInfo(param), object : MyObservableSubscriber<ResultBean<String>>(this) {
            override fun onSuccess(t: ResultBean<String>) {
                ToastUtils.showShort(t.msg)
                if (t.isSuccess()) {
                    val intent = Intent()
                    intent.putExtra("phone", param["phoneNow"])
                    setResult(RESULT_OK, intent)
                    finish()
                }
            }

            override fun onFailed(t: String) {
                ToastUtils.showShort(t)
            }

        })
    }
}
