/*
 * Shows a paged list of system messages in a pull-to-refresh RecyclerView. initView binds an
 * adapter to msgList. initData wires the refresh and load-more callbacks and fetches the first
 * page. getMsgList requests a page, updates msgList in place and notifies the adapter. The page
 * number is kept in the shared PageBean.DEF_NUM counter, not in this activity: refresh resets it
 * to 1 and load-more advances it before each request.
 */
package com.obnoria.house.activity.msg

import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.blankj.utilcode.util.ToastUtils
import com.obnoria.house.R
import com.obnoria.house.bean.MsgBean
import com.obnoria.house.http.IHttpManager
import com.obnoria.module.activity.BaseActivity
import com.obnoria.module.adapter.BaseRecyclerAdapter
import com.obnoria.module.bean.BaseBean
import com.obnoria.module.bean.PageBean
import com.obnoria.module.bean.ResultBean
import com.obnoria.module.callback.IClickListener
import com.obnoria.module.http.HttpRequest
import com.obnoria.module.http.MyObservableSubscriber
import com.obnoria.module.utils.MyBarUtils
import kotlinx.android.synthetic.main.activity_sys_message.*

class SysMessageActivity : BaseActivity(), IClickListener {

    private var msgAdapter: BaseRecyclerAdapter<MsgBean>? = null
    // The adapter is given this list instance, so getMsgList changes it in place. Assigning a new
    // list to the field would leave the adapter holding the old one.
    private var msgList: java.util.ArrayList<MsgBean> = java.util.ArrayList()
    override fun layoutID(): Int {
        return R.layout.activity_sys_message
    }

    override fun onClickView(view: View?) {
        when (view?.id) {
            R.id.btnBack -> finish()
        }
    }

    override fun initView() {
        MyBarUtils.setTitle(this, true, titleView)

        rvSysMsg.layoutManager = LinearLayoutManager(this)

        msgAdapter = BaseRecyclerAdapter(msgList, R.layout.view_sys_msg_list,
            object : BaseRecyclerAdapter.OnBindViewListener<MsgBean> {
                override fun onItemViewBinding(
                    holder: RecyclerView.ViewHolder,
                    position: Int
                ) {
                    val linContent = holder.itemView.findViewById<LinearLayout>(R.id.linContent)
                    val tvContent = holder.itemView.findViewById<TextView>(R.id.tvContent)

                    tvContent.text = msgList[position].content
                    // System messages have no detail page; the click does nothing
                    linContent.setOnClickListener(object : IClickListener {
                        override fun onClickView(view: View?) {

                        }

                    })
                }
            })
        rvSysMsg.adapter = msgAdapter

    }

    override fun initData() {
        // Load-more starts disabled. The first response turns it on only if the server reports
        // more items than are loaded.
        refresh.setEnableLoadMore(false)
        refresh.setOnRefreshListener { getMsgList(false) }
        refresh.setOnLoadMoreListener { getMsgList(true) }
        getMsgList(false)
        titleView.btnBack.setOnClickListener(this)
    }

    private fun getMsgList(isLoad: Boolean) {
        if (isLoad) {
            // The counter advances before the request so that the call asks for the next page.
            // Both failure paths below undo this, so a retry asks for the same page again.
            PageBean.DEF_NUM++
        } else {
            PageBean.DEF_NUM = 1
        }

        // Asks for page DEF_NUM with 20 items per page. Only the first argument differs from the
        // request in VerifyMessageActivity.
        HttpRequest.send(IHttpManager.request().msgList("2",PageBean.DEF_NUM.toString(),"20"),
            object : MyObservableSubscriber<ResultBean<BaseBean<MsgBean>>>() {
                override fun onSuccess(t: ResultBean<BaseBean<MsgBean>>) {
                    // The refresh or load-more spinner is stopped first, whatever the server
                    // answered.
                    finishRefresh(refresh)
                    if (t.isSuccess) {

                        // A refresh replaces the rows, while a load-more appends the new page
                        // after the rows already shown.
                        if (!isLoad) msgList.clear()

                        t.data?.let {
                            it.list?.let {
                                msgList.addAll(it)
                            }
                            // Example: with total 45, pages 1 and 2 leave 20 and then 40 items, so
                            // load-more stays on. Page 3 brings the count to 45 and turns it off.
                            // A null list adds nothing, and an empty result with total 0 also
                            // turns load-more off.
                            if (it.total != msgList.size) {
                                refresh?.setEnableLoadMore(true)
                            }else{
                                refresh?.setEnableLoadMore(false)
                            }
                        }
                        msgAdapter?.notifyDataSetChanged()
                    } else {
                        // A failure reported by the server is handled like a failed request: the
                        // page advance is undone and the server's message is shown.
                        if (isLoad) PageBean.DEF_NUM--
                        ToastUtils.showShort(t.msg)
                    }
                }

                override fun onFailed(t: String) {
                    finishRefresh(refresh)
                    if (isLoad) PageBean.DEF_NUM--
                    ToastUtils.showShort(t)
                }
            })
    }
}
