/*
 * Shows a paged list of messages and opens the tapped one in FeedbackDetailActivity. Each request
 * goes through IHttpManager and HttpRequest.send with the fixed first argument "4", the current
 * page number and a page size of "20". Pull-to-refresh reloads page 1 and replaces the list, while
 * load-more appends the next page. The list adapter and the response handler share msgList: the
 * handler changes it in place and then notifies the adapter, and the binder reads items by
 * position.
 */
package com.obnoria.house.activity.msg

import android.content.Intent
import android.text.TextUtils
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.blankj.utilcode.util.ToastUtils
import com.scwang.smartrefresh.layout.SmartRefreshLayout
import com.scwang.smartrefresh.layout.api.RefreshLayout
import com.scwang.smartrefresh.layout.listener.OnLoadMoreListener
import com.scwang.smartrefresh.layout.listener.OnRefreshListener
import com.obnoria.house.R
import com.obnoria.house.activity.personal.FeedbackDetailActivity
import com.obnoria.house.bean.MsgBean
import com.obnoria.house.http.IHttpManager
import com.obnoria.module.activity.BaseActivity
import com.obnoria.module.adapter.BaseRecyclerAdapter
import com.obnoria.module.bean.BaseBean
import com.obnoria.module.bean.PageBean
import com.obnoria.module.bean.ResultBean
import com.obnoria.module.callback.IClickListener
import com.obnoria.module.custom.TitleView
import com.obnoria.module.http.HttpRequest
import com.obnoria.module.http.MyObservableSubscriber
import com.obnoria.module.util.RegexUtils
import com.obnoria.module.utils.MyBarUtils

class FeedbackMsgActivity : BaseActivity(), IClickListener {

    /**
     * Backing list for msgAdapter. It must be changed in place and followed by
     * notifyDataSetChanged, because the adapter and the bind callback both hold this same
     * instance.
     */
    var msgList = arrayListOf<MsgBean>()
    private var msgAdapter: BaseRecyclerAdapter<MsgBean>? = null

    override fun layoutID(): Int {
        return R.layout.activity_feedback_msg
    }

    override fun initView() {
        MyBarUtils.setTitle(this, true, findViewById(R.id.titleView))
        findViewById<RecyclerView>(R.id.rvNotices).layoutManager = LinearLayoutManager(this)
        // The binder reads msgList[position] each time a row is bound, so rows always show the
        // list's current contents.
        msgAdapter = BaseRecyclerAdapter<MsgBean>(
            msgList,
            R.layout.view_sys_msg_list,
            object : BaseRecyclerAdapter.OnBindViewListener<MsgBean> {
                override fun onItemViewBinding(viewHolder: RecyclerView.ViewHolder, position: Int) {
                    val linContent = viewHolder.itemView.findViewById<LinearLayout>(R.id.linContent)
                    val tvContent = viewHolder.itemView.findViewById<TextView>(R.id.tvContent)
                    // Empty or null content is shown as it is. Only non-empty content goes through
                    // RegexUtils.replaceHtml.
                    if (TextUtils.isEmpty(msgList[position].content)) {
                        tvContent.text = msgList[position].content
                    } else {
                        tvContent.text = RegexUtils.replaceHtml(msgList[position].content)
                    }

                    // A new listener is set on each bind. It reads msgList at click time using the
                    // position captured at bind time, and passes that item's objId as the "id"
                    // extra.
                    linContent.setOnClickListener(object : IClickListener {
                        override fun onClickView(v: View?) {
                            startActivity(
                                Intent(
                                    this@FeedbackMsgActivity,
                                    FeedbackDetailActivity::class.java
                                ).putExtra("id", msgList[position].objId)
                            )
                        }
                    })
                }

            })
        findViewById<RecyclerView>(R.id.rvNotices).adapter = msgAdapter
    }

    override fun initData() {
        // Load-more stays off until the first successful response shows that more items remain.
        findViewById<SmartRefreshLayout>(R.id.refresh).setEnableLoadMore(false)
        findViewById<SmartRefreshLayout>(R.id.refresh).setOnRefreshListener(object :
            OnRefreshListener {
            override fun onRefresh(it: RefreshLayout) {
                getMsgList(false)
            }
        })
        findViewById<SmartRefreshLayout>(R.id.refresh).setOnLoadMoreListener(object :
            OnLoadMoreListener {
            override fun onLoadMore(it: RefreshLayout) {
                getMsgList(true)
            }
        })
        // Loads the first page as soon as the listeners are in place.
        getMsgList(false)
        findViewById<TitleView>(R.id.titleView).btnBack.setOnClickListener(this)
    }

    /**
     * Only the back button is handled here. Clicks from any other view do nothing.
     */
    override fun onClickView(v: View?) {
        when (v?.id) {
            R.id.btnBack -> {
                finish()
            }
        }
    }

    /**
     * Refresh resets the page to 1 and load-more advances it before the request. PageBean.DEF_NUM
     * is shared through PageBean rather than held by this activity, and a failed load-more steps it
     * back.
     */
    private fun getMsgList(isLoad: Boolean) {
        if (isLoad) {
            PageBean.DEF_NUM++
        } else PageBean.DEF_NUM = 1

        val observable = IHttpManager.request().msgList("4", PageBean.DEF_NUM.toString(), "20")
        HttpRequest.send(observable, object : MyObservableSubscriber<ResultBean<BaseBean<MsgBean>>>() {
            override fun onSuccess(result: ResultBean<BaseBean<MsgBean>>) {
                // The refresh or load indicator is stopped before the result is checked, so both
                // success and server-error paths end it.
                finishRefresh(findViewById<SmartRefreshLayout>(R.id.refresh))
                if (result.isSuccess) {
                    // The list is cleared only on a successful refresh, so a failed refresh keeps
                    // the items already shown.
                    if (!isLoad) msgList.clear()
                    result.data?.let {
                        it.list?.let { it1 -> msgList.addAll(it1) }
                        val total = it.total
                        val size = msgList.size
                        // Load-more turns off once the loaded count equals total. For example,
                        // with total 45 and pages of 20, sizes 20 and 40 leave it on, and 45 turns
                        // it off. A null total leaves it on.
                        if (total != null && total == size) {
                            findViewById<SmartRefreshLayout>(R.id.refresh)
                                ?.setEnableLoadMore(false)
                        } else {
                            findViewById<SmartRefreshLayout>(R.id.refresh)
                                ?.setEnableLoadMore(true)
                        }
                    }
                    msgAdapter?.notifyDataSetChanged()
                } else {
                    // On a non-success load-more, the page number is stepped back so the next
                    // attempt requests the same page again.
                    if (isLoad) PageBean.DEF_NUM--
                    ToastUtils.showShort(result.msg)
                }
            }

            override fun onFailed(t: String) {
                finishRefresh(findViewById<SmartRefreshLayout>(R.id.refresh))
                // On a transport failure, the page number is rolled back in the same way.
                if (isLoad) PageBean.DEF_NUM--
                ToastUtils.showShort(t)
            }
        })
    }
}
