/*
 * Edits the user's nickname: the field is prefilled from the "nick" extra, the delete icon clears
 * it, and the right title button submits it. Trimmed, non-empty input is sent as the "nickname"
 * field. When the server reports success, the activity returns the sent value under "content" with
 * RESULT_OK and finishes. Otherwise it only shows a toast and stays open.
 */
package com.obnoria.house.activity.personal

import android.app.Activity
import android.content.Intent
import android.text.TextUtils
import android.view.View
import com.blankj.utilcode.util.ToastUtils
import com.obnoria.house.R
import com.obnoria.house.http.IHttpManager
import com.obnoria.module.activity.BaseActivity
import com.obnoria.module.bean.ResultBean
import com.obnoria.module.callback.IClickListener
import com.obnoria.module.http.HttpRequest
import com.obnoria.module.http.MyObservableSubscriber
import com.obnoria.module.utils.MyBarUtils
import kotlinx.android.synthetic.main.activity_nickname.*

/**
 * 修改昵称
 */
class NicknameActivity : BaseActivity(), IClickListener {

    override fun initView() {
        MyBarUtils.setTitle(this, true, titleView)
        // A missing extras bundle or key leaves the field empty instead of failing.
        val nick: String = intent.extras?.getString("nick") ?: ""
        editContent.setText(nick)
    }

    override fun initData() {
        titleView.btnBack.setOnClickListener(this)
        titleView.btnRightText.setOnClickListener(this)
        imgDel.setOnClickListener(this)
    }

    override fun onClickView(view: View?) {
        when (view?.id) {
            R.id.btnBack -> {
                finish()
            }
            R.id.btnRightText -> {
                // Trimming makes whitespace-only input count as empty and be rejected, and the
                // trimmed text is the value both sent and returned.
                val content = editContent.text.toString().trim()
                if (TextUtils.isEmpty(content)) {
                    ToastUtils.showShort("请输入内容")
                    return
                }
                updateInfo(content)
            }
            R.id.imgDel -> {
                editContent.setText("")
            }
        }
    }

    override fun layoutID(): Int {
        return R.layout.activity_nickname
    }

    private fun updateInfo(nickname: String) {
        val map = HashMap<String, String>()
        map["nickname"] = nickname
        HttpRequest.send(IHttpManager.request().updateInfo(map),
            object : MyObservableSubscriber<ResultBean<String>>(this) {
                override fun onSuccess(t: ResultBean<String>) {
                    // The server message is shown whether or not the result is a success.
                    ToastUtils.showShort(t.msg)
                    if (t.isSuccess()) {
                        val intent = Intent()
                        // The caller receives the nickname that was sent, not a value read from
                        // the response.
                        intent.putExtra("content", nickname)
                        setResult(Activity.RESULT_OK, intent)
                        finish()
                    }
                }

                // On a request failure the screen stays open with the typed text, so the user can
                // submit again.
                override fun onFailed(t: String?) {
                    ToastUtils.showShort(t)
                }
            }
        )
    }
}
