/*
 * Drives phone-number login with an SMS verification code. Tapping the code button validates the
 * number, starts a 60-second countdown on that button, then fetches a server timestamp and uses it
 * to sign the code request. Any failure along that chain cancels the countdown and re-enables the
 * button. Tapping login needs the agreement box ticked and both fields filled, then stores the
 * returned user and token, sets the push alias and posts an event. A successful login and the back
 * key both close the screen, opening MainActivity first when this is the only activity left.
 */
package com.obnoria.house.activity

import android.content.Intent
import android.graphics.Color
import android.os.CountDownTimer
import android.text.SpannableString
import android.text.Spanned
import android.text.TextPaint
import android.text.TextUtils
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.view.KeyEvent
import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView

import androidx.core.content.ContextCompat

import cn.jpush.android.api.JPushInterface

import com.blankj.utilcode.util.ToastUtils
import com.obnoria.house.MainActivity
import com.obnoria.house.MyApp
import com.obnoria.house.R
import com.obnoria.house.bean.ActionBean
import com.obnoria.house.bean.MsgBean
import com.obnoria.house.bean.UserBean
import com.obnoria.house.http.IHttpManager
import com.obnoria.house.utils.KeyUtils
import com.obnoria.module.BaseApp
import com.obnoria.module.activity.BaseActivity
import com.obnoria.module.bean.ResultBean
import com.obnoria.module.callback.IClickListener
import com.obnoria.module.enumer.Constance
import com.obnoria.module.http.HttpRequest
import com.obnoria.module.http.MyObservableSubscriber
import com.obnoria.module.http.ShareUtils
import com.obnoria.module.util.RegexUtils
import com.obnoria.module.utils.ImageLoader
import com.obnoria.module.utils.MD5Utils

import org.greenrobot.eventbus.EventBus

class LoginActivity : BaseActivity(), IClickListener {

    /**
     * Countdown that writes the remaining seconds into the verification-code button and keeps it
     * disabled until time runs out; it holds the activity, so it must be cancelled when the
     * activity is destroyed.
     */
    class TimeCount(activity: LoginActivity, millisInFuture: Long, countDownInterval: Long) :
        CountDownTimer(millisInFuture, countDownInterval) {

        private val activity = activity

        /**
         * Also called directly after cancel in the request callbacks, to put the button back to
         * its initial label and enabled state without waiting for the timer.
         */
        override fun onFinish() {
            activity.findViewById<TextView>(R.id.tvValidCode).text = "获取验证码"
            activity.findViewById<TextView>(R.id.tvValidCode).isEnabled = true
        }

        /**
         * Integer division truncates, so 60000 ms left shows 60 and 59500 ms left shows 59.
         */
        override fun onTick(millisUntilFinished: Long) {
            activity.findViewById<TextView>(R.id.tvValidCode).isEnabled = false
            activity.findViewById<TextView>(R.id.tvValidCode).text =
                (millisUntilFinished / 1000).toString() + "秒"
        }

    }

    private lateinit var timeCount: TimeCount

    override fun layoutID(): Int {
        return R.layout.activity_login
    }

    override fun initView() {
        // 60000 ms in total with a 1000 ms interval gives one label update per second for a
        // minute; created here so onClickView and the request callbacks can use it.
        timeCount = TimeCount(this, 60000, 1000)
    }

    override fun onDestroy() {
        // The check avoids an exception if initView never ran; cancelling stops later ticks from
        // touching this activity's views after it is gone.
        if (::timeCount.isInitialized) {
            timeCount.cancel()
        }
        super.onDestroy()
    }

    override fun initData() {
        ImageLoader.showImage(this, R.drawable.img_bg, findViewById(R.id.imgBg))

        findViewById<CheckBox>(R.id.cbAgreement).text = "阅读并同意"

        // The checkbox label is built by appending in order: the fixed prefix, the first clickable
        // span, a joining word, then the second span.
        var span = SpannableString("《用户协议》")
        span.setSpan(object : ClickableSpan() {
            override fun onClick(p0: View) {
                // Clears the highlight colour so that tapping the link does not leave a coloured
                // background on the checkbox text.
                findViewById<CheckBox>(R.id.cbAgreement).highlightColor =
                    ContextCompat.getColor(this@LoginActivity, R.color.transparent)
                startActivity(
                    Intent(this@LoginActivity, WebActivity::class.java)
                        .putExtra("type", 7)
                )
            }

            override fun updateDrawState(ds: TextPaint) {
                super.updateDrawState(ds)
                ds.isUnderlineText = false
                ds.color = Color.parseColor("#1ccd99")
            }

        }, 0, span.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        findViewById<CheckBox>(R.id.cbAgreement).append(span)
        findViewById<CheckBox>(R.id.cbAgreement).append("和")

        span = SpannableString("《隐私政策》")
        span.setSpan(object : ClickableSpan() {
            override fun onClick(p0: View) {
                findViewById<CheckBox>(R.id.cbAgreement).highlightColor =
                    ContextCompat.getColor(this@LoginActivity, R.color.transparent)
                startActivity(
                    Intent(this@LoginActivity, WebActivity::class.java)
                        .putExtra("type", 8)
                )
            }

            override fun updateDrawState(ds: TextPaint) {
                super.updateDrawState(ds)
                ds.isUnderlineText = false
                ds.color = Color.parseColor("#1ccd99")
            }

        }, 0, span.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        findViewById<CheckBox>(R.id.cbAgreement).append(span)
        // Without LinkMovementMethod the ClickableSpans would not receive taps.
        findViewById<CheckBox>(R.id.cbAgreement).movementMethod = LinkMovementMethod.getInstance()

        findViewById<ImageView>(R.id.imgLogin).setOnClickListener(this)
        findViewById<TextView>(R.id.tvValidCode).setOnClickListener(this)
    }

    /**
     * Login checks run in order: agreement ticked, phone non-empty, phone matching
     * RegexUtils.isPhone, code non-empty; the first failing check shows a toast and stops.
     */
    override fun onClickView(view: View?) {
        when (view?.id) {
            R.id.imgLogin -> {  //登录
                if (findViewById<CheckBox>(R.id.cbAgreement).isChecked) {
                    val phone = findViewById<EditText>(R.id.editPhone).text.toString().trim()
                    val validCode = findViewById<EditText>(R.id.editValidCode).text.toString().trim()
                    if (TextUtils.isEmpty(phone)) {
                        ToastUtils.showShort("请输入手机号")
                        return
                    }
                    if (!RegexUtils.isPhone(phone)) {
                        ToastUtils.showShort("请输入正确的手机号")
                        return
                    }
                    if (TextUtils.isEmpty(validCode)) {
                        ToastUtils.showShort("请输入验证码")
                        return
                    }
                    login(phone, validCode)
                } else {
                    ToastUtils.showShort("请先阅读同意协议")
                }
            }
            R.id.tvValidCode -> {   //验证码
                val phone = findViewById<EditText>(R.id.editPhone).text.toString().trim()
                if (TextUtils.isEmpty(phone)) {
                    ToastUtils.showShort("请输入手机号")
                    return
                }
                if (!RegexUtils.isPhone(phone)) {
                    ToastUtils.showShort("请输入正确的手机号")
                    return
                }
                // The countdown starts before the network request, which disables the button and
                // blocks repeat taps; getTimestamp and getValidCode undo it on any error.
                timeCount.start()

                getTimestamp(phone)
            }
        }
    }

    /**获取时间戳*/
    private fun getTimestamp(phone: String) {
        // First step of requesting a code: the server timestamp is needed to build the signature
        // sent by getValidCode. Unlike the other two requests, this subscriber is built without
        // the activity.
        HttpRequest.send(
            IHttpManager.request().getSysTimestamp(phone),
            object : MyObservableSubscriber<ResultBean<String>>() {

                override fun onSuccess(t: ResultBean<String>) {
                    if (t.isSuccess()) {
                        // The signature is the MD5 of phone, server timestamp and
                        // KeyUtils.appName() joined in that order; changing the order or any part
                        // gives a different hash.
                        getValidCode(phone, MD5Utils.encode(phone + t.data + KeyUtils.appName()))
                    } else {
                        ToastUtils.showShort(t.msg)
                        // cancel stops further ticks, then onFinish restores the button at once.
                        timeCount.cancel()
                        timeCount.onFinish()
                    }
                }

                override fun onFailed(t: String) {
                    timeCount.cancel()
                    timeCount.onFinish()
                    ToastUtils.showShort(t)
                }
            })
    }

    /**获取验证码*/
    private fun getValidCode(phone: String, secret: String) {
        // Second step, reached only after a successful timestamp; on success the countdown keeps
        // running, so the user must wait before asking again.
        HttpRequest.send(
            IHttpManager.request().getValidCode(phone, secret),
            object : MyObservableSubscriber<ResultBean<MsgBean>>(this) {

                override fun onSuccess(t: ResultBean<MsgBean>) {
                    if (t.isSuccess()) {
                        t.data?.let {
                        }
                    } else {
                        timeCount.cancel()
                        timeCount.onFinish()
                        ToastUtils.showShort(t.msg)
                    }
                }

                override fun onFailed(t: String) {
                    timeCount.cancel()
                    timeCount.onFinish()
                    ToastUtils.showShort(t)
                }
            })
    }


    /**登录*/
    private fun login(phone: String, msgCode: String) {
        // Sends the trimmed phone and code as typed; validation already happened in onClickView.
        HttpRequest.send(
            IHttpManager.request().login(phone, msgCode),
            object : MyObservableSubscriber<ResultBean<UserBean>>(this) {

                override fun onSuccess(t: ResultBean<UserBean>) {
                    if (t.isSuccess()) {
                        // If the response succeeds but the data is null, nothing happens and the
                        // screen stays open.
                        t.data?.let {
                            MyApp.userBean = it

                            // Uses the user id as the push alias, or an empty string when the id
                            // is null.
                            JPushInterface.setAlias(this@LoginActivity, 1, it.id ?: "")
                            EventBus.getDefault().post(ActionBean(201))

                            // Persists the token under the Constance.TOKEN.v2 key, or an empty
                            // string when it is null.
                            ShareUtils.saveContent(BaseApp.instance, Constance.TOKEN.v2, it.token ?: "")

                            // If another activity lies underneath, finishing returns to it;
                            // otherwise MainActivity is started first so that closing login does
                            // not leave the task empty.
                            if (BaseApp.instance.activitySize() > 1) {
                                finish()
                            } else {
                                startActivity(Intent(this@LoginActivity, MainActivity::class.java))
                                finish()
                            }
                        }
                    } else {
                        ToastUtils.showShort(t.msg)
                    }
                }

                override fun onFailed(t: String) {
                    ToastUtils.showShort(t)
                }
            })
    }

    /**
     * Back is handled entirely here with the same rule as a successful login, and returning true
     * consumes the event so the default back behaviour never runs.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        with(keyCode) {
            if (this == KeyEvent.KEYCODE_BACK) {
                if (BaseApp.instance.activitySize() > 1) {
                    finish()
                } else {
                    startActivity(Intent(this@LoginActivity, MainActivity::class.java))
                    finish()
                }
                return true
            }
        }
        return false
    }
}
