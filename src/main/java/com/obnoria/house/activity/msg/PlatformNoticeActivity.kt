/*
 * Lists platform notices in a paged, pull-to-refresh list and opens NoticeDetailActivity with the
 * tapped notice. initView builds the adapter over noticeList. initData wires refresh and load-more
 * to getMsgList and fetches the first page. Replies replace or extend noticeList the same way as
 * in OrderMessageActivity, and the page number is the same PageBean.DEF_NUM counter that activity
 * uses.
 */
package com.obnoria.house.activity.msg

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.blankj.utilcode.util.ToastUtils
import com.makeramen.roundedimageview.RoundedImageView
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
import com.obnoria.module.utils.AppUtils
import com.obnoria.module.utils.ImageLoader
import com.obnoria.module.utils.MyBarUtils
import kotlinx.android.synthetic.main.activity_platform_notice.*
import java.io.Serializable

class PlatformNoticeActivity : BaseActivity(), IClickListener {

    /**
     * Backs the adapter; rows are bound by index into it.
     */
    var noticeList = arrayListOf<MsgBean>()
    private var noticeAdapter: BaseRecyclerAdapter<MsgBean>? =null
    override fun layoutID(): Int = R.layout.activity_platform_notice
    override fun initView() {
        MyBarUtils.setTitle(this, true, titleView)
        rvNotices.layoutManager = LinearLayoutManager(this)
        noticeAdapter = BaseRecyclerAdapter(noticeList ,R.layout.view_notice_list,object :BaseRecyclerAdapter.OnBindViewListener<MsgBean>{
            override fun onItemViewBinding(viewHolder: RecyclerView.ViewHolder, position: Int) {
                val linContent = viewHolder.itemView.findViewById<LinearLayout>(R.id.linContent)
                val img = viewHolder.itemView.findViewById<RoundedImageView>(R.id.img)
                val tvTitle = viewHolder.itemView.findViewById<TextView>(R.id.tvTitle)
                val tvTime = viewHolder.itemView.findViewById<TextView>(R.id.tvTime)
                val noticeBean = noticeList[position]
                // Loads the notice's img into the rounded view, with bg_img_def passed as the
                // default drawable.
                ImageLoader.showImage(this@PlatformNoticeActivity,noticeBean.img,R.drawable.bg_img_def,img)
                tvTime.text = AppUtils.splitTime(noticeBean.createTime)
                tvTitle.text = noticeBean.title

                linContent.setOnClickListener(object :IClickListener{
                    override fun onClickView(v: View?) {
                        val bundle = Bundle()
                        // The whole MsgBean goes to the detail screen under key "data"; the cast
                        // throws ClassCastException if MsgBean is not Serializable.
                        bundle.putSerializable("data",noticeList[position] as Serializable)
                        startActivity(Intent(this@PlatformNoticeActivity, NoticeDetailActivity::class.java).putExtras(bundle))
                    }
                })
            }

        })
        rvNotices.adapter = noticeAdapter
    }

    override fun initData() {
        // Load-more starts off and is switched on only by a reply whose total differs from the
        // rows held.
        refresh.setEnableLoadMore(false)
        refresh.setOnRefreshListener {
            getMsgList(false)
        }
        refresh.setOnLoadMoreListener {
            getMsgList(true)
        }
        getMsgList(false)
        titleView.btnBack.setOnClickListener(this)
    }

    override fun onClickView(v: View?) {
        when (v?.id){
            R.id.btnBack ->finish()
        }
    }
    /**
     * 获取平台消息列表
     */
    private fun getMsgList(isLoad: Boolean){

        // Refresh resets the shared counter to page 1 and load-more advances it, e.g. 3 to 4.
        if (isLoad) PageBean.DEF_NUM++ else PageBean.DEF_NUM = 1

        HttpRequest.send(IHttpManager.request().platformMsgList(PageBean.DEF_NUM.toString(),"20"), object : MyObservableSubscriber<ResultBean<BaseBean<MsgBean>>>() {
            override fun onSuccess(t: ResultBean<BaseBean<MsgBean>>) {
                finishRefresh(refresh)
                if (t.isSuccess) {
                    // Cleared only on a successful refresh reply, so failures keep the current
                    // notices.
                    if (!isLoad) noticeList.clear()
                    t.data?.let {
                        it.list?.let {
                            noticeList.addAll(it)
                        }
                        // Total 30 with 20 notices held enables load-more; once 30 are held it is
                        // disabled.
                        if (it.total!= noticeList.size) refresh?.setEnableLoadMore(true) else refresh?.setEnableLoadMore(false)
                    }
                    noticeAdapter?.notifyDataSetChanged()
                }else{
                    // Rolls back a failed load's page so the next attempt requests it again.
                    if (isLoad) PageBean.DEF_NUM--
                    ToastUtils.showShort(t.msg)
                }
            }

            override fun onFailed(t: String?) {
                // Ends the refresh and, for a load, steps the page back, e.g. 4 to 3.
                finishRefresh(refresh)
                if (isLoad) PageBean.DEF_NUM--
                ToastUtils.showShort(t)

            }
        })
    }
}
