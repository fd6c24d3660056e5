/*
 * Lists review-result messages with pull-to-refresh and paging, and opens the related item when a
 * row is tapped. The adapter draws each row from msgList, with a success or failure label and icon
 * chosen by typeState. Its click handler picks a target screen from typeSon and typeState, and
 * passes objId under a key chosen per screen. getMsgList fills msgList page by page in the same
 * way as SysMessageActivity, using the shared PageBean.DEF_NUM counter as the page number.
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
import com.obnoria.house.activity.commodity.CommodityReplaceDetailActivity
import com.obnoria.house.activity.publish.PublishIdleActivity
import com.obnoria.house.activity.publish.PublishOldHouseActivity
import com.obnoria.house.activity.publish.PublishRentingActivity
import com.obnoria.house.activity.zcwy.OldHouseDetailActivity
import com.obnoria.house.activity.zcwy.RentingDetailActivity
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
import kotlinx.android.synthetic.main.activity_verify_message.*

/**
 * 审核消息
 */
class VerifyMessageActivity : BaseActivity(), IClickListener {

    private var msgAdapter: BaseRecyclerAdapter<MsgBean>? = null
    // This field is public and mutable, but the adapter holds this exact instance. Items must be
    // changed in place rather than the list being replaced.
    var msgList: ArrayList<MsgBean> = ArrayList()

    override fun layoutID(): Int {
        return R.layout.activity_verify_message
    }

    override fun onClickView(view: View?) {
        when (view?.id) {
            R.id.btnBack -> finish()
        }
    }

    override fun initView() {
        MyBarUtils.setTitle(this, true, titleView)
        rvMsg.layoutManager = LinearLayoutManager(this)

        msgAdapter = BaseRecyclerAdapter(msgList, R.layout.view_order_msg_list,
            object : BaseRecyclerAdapter.OnBindViewListener<MsgBean> {
                override fun onItemViewBinding(
                    holder: RecyclerView.ViewHolder,
                    position: Int
                ) {
                    val rlContent = holder.itemView.findViewById<RelativeLayout>(R.id.rlContent)
                    val imgType = holder.itemView.findViewById<ImageView>(R.id.imgType)
                    val tvOrderType = holder.itemView.findViewById<TextView>(R.id.tvOrderType)
                    val tvMsgContent = holder.itemView.findViewById<TextView>(R.id.tvMsgContent)

                    // Only typeState 1 shows success. Both 0 and every other value, including the
                    // 2 that the click handler checks for, get the failure label and icon.
                    when (msgList[position].typeState) {
                        1 -> {
                            tvOrderType.text = "审核成功"
                            ImageLoader.showImage(
                                this@VerifyMessageActivity,
                                R.drawable.icon_shcg,
                                imgType
                            )
                        }
                        0 -> {
                            tvOrderType.text = "审核失败"
                            ImageLoader.showImage(
                                this@VerifyMessageActivity,
                                R.drawable.icon_shsb,
                                imgType
                            )
                        }
                        else -> {
                            tvOrderType.text = "审核失败"
                            ImageLoader.showImage(
                                this@VerifyMessageActivity,
                                R.drawable.icon_shsb,
                                imgType
                            )
                        }
                    }

                    tvMsgContent.text = msgList[position].content
                    // position is captured when the row is bound, and msgList is indexed with it
                    // again at tap time. The target is therefore decided by whatever item sits at
                    // that index when the row is tapped.
                    rlContent.setOnClickListener(object : IClickListener {
                        override fun onClickView(view: View?) {
                            // Each known typeSon value chooses between a publish screen and a
                            // detail screen. Any other value falls through to the commodity detail
                            // screen.
                            when (msgList[position].typeSon) {
                                0 -> {//二手闲置
                                    // Only typeState 2 combined with a typeRealState other than 1
                                    // opens the publish screen, with objId under "content".
                                    // Example: typeState 2 and typeRealState 0 opens
                                    // PublishIdleActivity. typeState 1, or typeState 2 with
                                    // typeRealState 1, opens CommodityReplaceDetailActivity with
                                    // objId under "id".
                                    if (msgList[position].typeState == 2 && msgList[position].typeRealState != 1) {
                                        startActivity(
                                            Intent(
                                                this@VerifyMessageActivity,
                                                PublishIdleActivity::class.java
                                            )
                                                .putExtra("content", msgList[position].objId)
                                        )
                                    } else {
                                        startActivity(
                                            Intent(
                                                this@VerifyMessageActivity,
                                                CommodityReplaceDetailActivity::class.java
                                            ).putExtra("id", msgList[position].objId)
                                        )
                                    }
                                }
                                1 -> {//二手房
                                    // Same condition as the branch above. Here the publish screen
                                    // receives objId as "houseId" and the detail screen receives
                                    // it as "fkId".
                                    if (msgList[position].typeState == 2 && msgList[position].typeRealState != 1) {
                                        startActivity(
                                            Intent(
                                                this@VerifyMessageActivity,
                                                PublishOldHouseActivity::class.java
                                            )
                                                .putExtra("houseId", msgList[position].objId)
                                        )
                                    } else {
                                        startActivity(
                                            Intent(
                                                this@VerifyMessageActivity,
                                                OldHouseDetailActivity::class.java
                                            )
                                                .putExtra("fkId", msgList[position].objId)
                                        )
                                    }
                                }
                                2 -> {//租房
                                    // Mirrors the house branch with the same extra keys. Only the
                                    // two target activities differ.
                                    if (msgList[position].typeState == 2 && msgList[position].typeRealState != 1) {
                                        startActivity(
                                            Intent(
                                                this@VerifyMessageActivity,
                                                PublishRentingActivity::class.java
                                            )
                                                .putExtra("houseId", msgList[position].objId)
                                        )
                                    }else{
                                        startActivity(
                                            Intent(
                                                this@VerifyMessageActivity,
                                                RentingDetailActivity::class.java
                                            )
                                                .putExtra("fkId", msgList[position].objId)
                                        )
                                    }
                                }
                                else -> {
                                    // Unknown typeSon values skip the typeState check entirely, so
                                    // even a failed item opens the detail screen.
                                    startActivity(
                                        Intent(
                                            this@VerifyMessageActivity,
                                            CommodityReplaceDetailActivity::class.java
                                        ).putExtra("id", msgList[position].objId)
                                    )
                                }
                            }
                        }

                    })
                }

            })
        rvMsg.adapter = msgAdapter
    }

    override fun initData() {
        // Load-more stays disabled until a response shows that the server holds more items than
        // msgList does.
        refresh.setEnableLoadMore(false)
        refresh.setOnRefreshListener { getMsgList(false) }
        refresh.setOnLoadMoreListener { getMsgList(true) }
        getMsgList(false)
        titleView.btnBack.setOnClickListener(this)
    }

    private fun getMsgList(isLoad: Boolean) {
        if (isLoad) {
            // The shared counter advances before the request is sent. Both failure callbacks roll
            // it back.
            PageBean.DEF_NUM++
        } else {
            PageBean.DEF_NUM = 1
        }

        // Same request as in SysMessageActivity, apart from the first argument, with 20 items per
        // page.
        HttpRequest.send(IHttpManager.request().msgList("3",PageBean.DEF_NUM.toString(),"20"),
            object : MyObservableSubscriber<ResultBean<BaseBean<MsgBean>>>() {
                override fun onSuccess(t: ResultBean<BaseBean<MsgBean>>) {
                    // The refresh or load animation is stopped before the result is checked, so it
                    // never keeps spinning on an error.
                    finishRefresh(refresh)
                    if (t.isSuccess) {

                        // A refresh clears the old rows only once a successful response has
                        // arrived. A failed refresh therefore keeps the rows already on screen.
                        if (!isLoad) msgList.clear()

                        t.data?.let {
                            it.list?.let {
                                msgList.addAll(it)
                            }
                            // Example: with total 30, page 1 brings 20 items and leaves load-more
                            // on. Page 2 brings the count to 30, equal to the total, and turns it
                            // off.
                            if (it.total != msgList.size) {
                                refresh?.setEnableLoadMore(true)
                            } else {
                                refresh?.setEnableLoadMore(false)
                            }
                        }
                        // The whole list is redrawn, because rows may have been cleared as well as
                        // appended.
                        msgAdapter?.notifyDataSetChanged()
                    } else {
                        // On a failure reported by the server, the page counter is rolled back so
                        // the next load-more asks for the same page, and the server's message is
                        // shown.
                        if (isLoad) PageBean.DEF_NUM--
                        ToastUtils.showShort(t.msg)
                    }
                }

                override fun onFailed(t: String) {
                    finishRefresh(refresh)
                    // Transport failures get the same rollback. A failed refresh leaves the
                    // counter at 1.
                    if (isLoad) PageBean.DEF_NUM--
                    ToastUtils.showShort(t)
                }
            })
    }

}
