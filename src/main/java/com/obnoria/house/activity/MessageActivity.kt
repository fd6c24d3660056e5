package com.obnoria.house.activity

import android.content.Intent
import android.view.View
import android.widget.TextView
import com.blankj.utilcode.util.ToastUtils
import com.obnoria.house.R
import com.obnoria.house.activity.msg.FeedbackMsgActivity
import com.obnoria.house.activity.msg.OrderMessageActivity
import com.obnoria.house.activity.msg.PlatformNoticeActivity
import com.obnoria.house.activity.msg.SysMessageActivity
import com.obnoria.house.activity.msg.VerifyMessageActivity
import com.obnoria.house.activity.msg.VillageNewsActivity
import com.obnoria.house.bean.MsgBean
import com.obnoria.house.http.IHttpManager
import com.obnoria.module.activity.BaseActivity
import com.obnoria.module.bean.ResultBean
import com.obnoria.module.callback.IClickListener
import com.obnoria.module.http.HttpRequest
import com.obnoria.module.http.MyObservableSubscriber
import com.obnoria.module.utils.AppUtils
import com.obnoria.module.utils.MyBarUtils
import kotlinx.android.synthetic.main.activity_message.*

/**
 * 消息中心: one entry per message type, each opening its list. Order, system, verify and
 * platform-notice entries show their unread count (findMessageListCount: indentNum, systemNum,
 * auditNum, noticeNum); the counts are read again on every resume, so an opened list's messages
 * no longer count when the user comes back.
 */
class MessageActivity : BaseActivity(), IClickListener {

    override fun layoutID(): Int = R.layout.activity_message

    override fun initView() {
        MyBarUtils.setTitle(this, true, titleView)
    }

    override fun initData() {
        titleView.btnBack.setOnClickListener(this)
        rlOrderMsg.setOnClickListener(this)
        rlSysMsg.setOnClickListener(this)
        rlVerifyMsg.setOnClickListener(this)
        rlFeedbackMsg.setOnClickListener(this)
        rlNoticeMsg.setOnClickListener(this)
        rlVillageNews.setOnClickListener(this)
    }

    override fun onResume() {
        super.onResume()
        msgNum()
    }

    override fun onClickView(v: View?) {
        when (v?.id) {
            R.id.btnBack -> finish()
            //订单消息
            R.id.rlOrderMsg -> startActivity(Intent(this, OrderMessageActivity::class.java))
            //系统消息
            R.id.rlSysMsg -> startActivity(Intent(this, SysMessageActivity::class.java))
            //审核消息
            R.id.rlVerifyMsg -> startActivity(Intent(this, VerifyMessageActivity::class.java))
            //反馈回复
            R.id.rlFeedbackMsg -> startActivity(Intent(this, FeedbackMsgActivity::class.java))
            //平台公告
            R.id.rlNoticeMsg -> startActivity(Intent(this, PlatformNoticeActivity::class.java))
            //小区动态
            R.id.rlVillageNews -> startActivity(Intent(this, VillageNewsActivity::class.java))
        }
    }

    /**
     * Unread counts. Without a token nothing is asked and every badge stays hidden.
     */
    private fun msgNum() {
        if (!AppUtils.isLogin()) {
            showNum(null)
            return
        }
        HttpRequest.send(
            IHttpManager.request().msgNum(),
            object : MyObservableSubscriber<ResultBean<MsgBean>>() {
                override fun onSuccess(t: ResultBean<MsgBean>) {
                    if (t.isSuccess) {
                        showNum(t.data)
                    } else {
                        ToastUtils.showShort(t.msg)
                    }
                }

                override fun onFailed(msg: String) {
                    ToastUtils.showShort(msg)
                }
            })
    }

    private fun showNum(bean: MsgBean?) {
        showNum(tvOrderNum, bean?.indentNum)
        showNum(tvSysNum, bean?.systemNum)
        showNum(tvVerifyNum, bean?.auditNum)
        showNum(tvNoticeNum, bean?.noticeNum)
    }

    /**
     * A badge shows only for a count above 0; more than 99 shows as "99+".
     */
    private fun showNum(tvNum: TextView, num: Int?) {
        val count = num ?: 0
        if (count > 0) {
            tvNum.visibility = View.VISIBLE
            tvNum.text = if (count > 99) "99+" else count.toString()
        } else {
            tvNum.visibility = View.GONE
        }
    }
}
