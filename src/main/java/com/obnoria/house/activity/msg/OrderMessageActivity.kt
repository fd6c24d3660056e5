/*
 * Shows order messages in a paged, pull-to-refresh list and opens OrderDetailActivity for a tapped
 * message. initView builds the adapter over msgList. initData wires refresh and load-more to
 * getMsgList and starts the first fetch. Each reply either replaces or extends msgList, and then
 * the adapter is told to redraw. The page number lives in PageBean.DEF_NUM, reached through the
 * class rather than this instance, so PlatformNoticeActivity moves the same counter.
 */
package com.obnoria.house.activity.msg

import android.content.Intent
import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.blankj.utilcode.util.ToastUtils
import com.obnoria.house.R
import com.obnoria.house.activity.order.OrderDetailActivity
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
import com.obnoria.module.utils.ImageLoader
import com.obnoria.module.utils.MyBarUtils
import kotlinx.android.synthetic.main.activity_order_message.*

class OrderMessageActivity : BaseActivity(),IClickListener {

    // The adapter keeps this list and binds rows by index into it, so changes must be made here
    // and followed by notifyDataSetChanged.
    var msgList = arrayListOf<MsgBean>()
    private var msgAdapter:  BaseRecyclerAdapter<MsgBean>? =null
    override fun layoutID(): Int = R.layout.activity_order_message
    override fun initView() {
        MyBarUtils.setTitle(this, true, titleView)
        rvOrderMsg.layoutManager = LinearLayoutManager(this)
        // Each bind looks its row views up again with findViewById and reads the message at that
        // position from msgList.
        msgAdapter = BaseRecyclerAdapter(msgList ,R.layout.view_order_msg_list,object :BaseRecyclerAdapter.OnBindViewListener<MsgBean>{
            override fun onItemViewBinding(viewHolder: RecyclerView.ViewHolder, position: Int) {
                val rlContent = viewHolder.itemView.findViewById<RelativeLayout>(R.id.rlContent)
                val imgType = viewHolder.itemView.findViewById<ImageView>(R.id.imgType)
                val tvOrderType = viewHolder.itemView.findViewById<TextView>(R.id.tvOrderType)
                val tvMsgContent = viewHolder.itemView.findViewById<TextView>(R.id.tvMsgContent)

                tvMsgContent.text = msgList[position].content

                // Only typeSon 2 shows the second label with icon_fwdd; 0, 1 and every other
                // value, 3 included, share the first label with icon_spdd.
                when(msgList[position].typeSon){
                    0 ->{
                        tvOrderType.text = "商品订单"
                        ImageLoader.showImage(this@OrderMessageActivity,R.drawable.icon_spdd,imgType)
                    }
                    1 ->{
                        tvOrderType.text = "商品订单"
                        ImageLoader.showImage(this@OrderMessageActivity,R.drawable.icon_spdd,imgType)
                    }
                    2 ->{
                        tvOrderType.text = "服务订单"
                        ImageLoader.showImage(this@OrderMessageActivity,R.drawable.icon_fwdd,imgType)
                    }
                    else ->{
                        tvOrderType.text = "商品订单"
                        ImageLoader.showImage(this@OrderMessageActivity,R.drawable.icon_spdd,imgType)
                    }
                }

                // The listener keeps the position it was bound with and reads msgList at that
                // index when tapped.
                rlContent.setOnClickListener(object :IClickListener{
                    override fun onClickView(v: View?) {

                            when(msgList[position].typeSon){
                                3->{
                                   // objId holds "orderId,sonId" for this type
                                   msgList[position].objId?.let {
                                       val list = arrayListOf<String>()
                                       if (it.contains(",")){
                                         // For objId "88,5" this opens the detail with orderId
                                         // "88", sonId "5" and orderType 1; parts after the second
                                         // are ignored.
                                         list.addAll(it.split(","))
                                         startActivity(Intent(this@OrderMessageActivity, OrderDetailActivity::class.java)
                                             .putExtra("orderId",list[0]).putExtra("sonId",list[1]).putExtra("orderType",1))
                                       }
                                   }
                                }
                                else->{
                                    // Other types pass objId unsplit as orderId, with no sonId or
                                    // orderType extra.
                                    startActivity(Intent(this@OrderMessageActivity, OrderDetailActivity::class.java)
                                        .putExtra("orderId",msgList[position].objId))
                                }
                            }

                    }
                })
            }

        })
        rvOrderMsg.adapter = msgAdapter
    }

    override fun initData() {
        // Load-more stays off until a reply shows that more items remain.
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
    private fun getMsgList(isLoad: Boolean){

        // A refresh restarts at page 1; a load asks for the next page, e.g. 1 to 2.
        if (isLoad) PageBean.DEF_NUM++ else PageBean.DEF_NUM = 1

        HttpRequest.send(IHttpManager.request().msgList("1",
                PageBean.DEF_NUM.toString(),
                "20"), object : MyObservableSubscriber<ResultBean<BaseBean<MsgBean>>>() {
            override fun onSuccess(t: ResultBean<BaseBean<MsgBean>>) {
                // Runs before the isSuccess check, so it ends the refresh for error replies too.
                finishRefresh(refresh)
                if (t.isSuccess) {
                    // The list is cleared only after a successful refresh reply, so a failed
                    // refresh leaves the old rows on screen.
                    if (!isLoad) msgList.clear()
                    t.data?.let {
                        it.list?.let {
                            msgList.addAll(it)
                        }
                        // Load-more is enabled while the server total differs from the rows held,
                        // e.g. total 45 with 20 rows turns it on, 45 with 45 turns it off.
                        if (it.total!= msgList.size) refresh?.setEnableLoadMore(true) else refresh?.setEnableLoadMore(false)
                    }
                    msgAdapter?.notifyDataSetChanged()
                }else{
                    // Undoes the increment made for this load, so the next load asks for the same
                    // page again.
                    if (isLoad) PageBean.DEF_NUM--
                    ToastUtils.showShort(t.msg)
                }
            }

            override fun onFailed(t: String?) {
                // Same rollback for a failed request: a load of page 2 steps back to 1, so the
                // next load retries page 2.
                if (isLoad) PageBean.DEF_NUM--
                finishRefresh(refresh)
                ToastUtils.showShort(t)

            }
        })
    }
}
