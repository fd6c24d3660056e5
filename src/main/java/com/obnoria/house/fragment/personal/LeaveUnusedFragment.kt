/*
 * Shows the signed-in user's own idle listings as a paged, pull-to-refresh list where each item
 * can be deleted or opened. initView builds the adapter over commodityList, and initData wires the
 * refresh controls and requests the first page. myIdleList fetches pages and appends or replaces
 * items. idleDel removes an item only after the server accepts the deletion. Both requests mutate
 * commodityList in place, notify the adapter, and pick a one- or two-column grid from whether any
 * items exist. The page number lives on PageBean.DEF_NUM, not in this fragment.
 */
package com.obnoria.house.fragment.personal

import android.annotation.SuppressLint
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.blankj.utilcode.util.ToastUtils
import com.makeramen.roundedimageview.RoundedImageView
import com.obnoria.house.MyApp
import com.obnoria.house.R
import com.obnoria.house.activity.commodity.CommodityReplaceDetailActivity
import com.obnoria.house.activity.publish.PublishIdleActivity
import com.obnoria.house.bean.CommodityBean
import com.obnoria.house.http.IHttpManager
import com.obnoria.module.adapter.BaseRecyclerAdapter
import com.obnoria.module.bean.BaseBean
import com.obnoria.module.bean.PageBean
import com.obnoria.module.bean.ResultBean
import com.obnoria.module.callback.IClickListener
import com.obnoria.module.callback.OnCallback
import com.obnoria.module.custom.CustomDialog
import com.obnoria.module.fragment.BaseFragment
import com.obnoria.module.http.HttpRequest
import com.obnoria.module.http.MyObservableSubscriber
import com.obnoria.module.utils.AppUtils
import com.obnoria.module.utils.ImageLoader
import java.math.RoundingMode
import kotlin.jvm.JvmStatic
import kotlinx.android.synthetic.main.fragment_leave_unused.*

/**
 * A simple [Fragment] subclass.
 * Use the [LeaveUnusedFragment.newInstance] factory method to
 * create an instance of this fragment.
 * 我的闲置
 */
class LeaveUnusedFragment : BaseFragment() {
    // Read from the fragment arguments in onCreate, and stays 0 when no arguments were supplied.
    private var param1 = 0

    private val ARG_PARAM1 = "param1"

    // The adapter binds straight from this list, so both requests change it in place and then call
    // notifyDataSetChanged.
    var commodityList: ArrayList<CommodityBean> = ArrayList()
    private var commodityAdapter: BaseRecyclerAdapter<CommodityBean>? = null

    override fun layoutID(): Int {
        return R.layout.fragment_leave_unused
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            param1 = it.getInt(ARG_PARAM1)
        }
    }

    override fun initView() {
        // Starts with a single column until the first response decides between one and two
        // columns.
        rvCommodity.layoutManager = GridLayoutManager(activity!!, 1)
        commodityAdapter = BaseRecyclerAdapter(
            commodityList,
            R.layout.view_leave_unused_commodity_list,
            object : BaseRecyclerAdapter.OnBindViewListener<CommodityBean> {
                @SuppressLint("SetTextI18n")
                @Suppress("DEPRECATED_IDENTITY_EQUALS")
                override fun onItemViewBinding(viewHolder: RecyclerView.ViewHolder, position: Int) {
                    val linContent = viewHolder.itemView.findViewById<LinearLayout>(R.id.linContent)
                    val imgCommodityCover = viewHolder.itemView.findViewById<RoundedImageView>(R.id.imgCommodityCover)
                    val tvStatus = viewHolder.itemView.findViewById<TextView>(R.id.tvStatus)
                    val imgAvatar = viewHolder.itemView.findViewById<RoundedImageView>(R.id.imgAvatar)
                    val tvDel = viewHolder.itemView.findViewById<TextView>(R.id.tvDel)
                    val tvCommodityTitle = viewHolder.itemView.findViewById<TextView>(R.id.tvCommodityName)
                    val tvAmount = viewHolder.itemView.findViewById<TextView>(R.id.tvPrice)
                    val tvName = viewHolder.itemView.findViewById<TextView>(R.id.tvNickname)
                    val tvDate = viewHolder.itemView.findViewById<TextView>(R.id.tvTime)

                    // Fields are read by position from commodityList, so the list must already
                    // hold the item when the adapter asks for this position.
                    val bean = commodityList[position]
                    tvCommodityTitle.text = bean.name
                    // The price is rounded up to two decimals before the currency sign is added,
                    // so 12.341 is shown as ¥12.35; a null price formats as the text null.
                    AppUtils.setTextFont(
                        tvAmount,
                        String.format("¥%s", bean.price?.setScale(2, RoundingMode.UP)),
                        0,
                        1
                    )
                    tvName.text = bean.nickname
                    tvDate.text = AppUtils.splitTime(bean.createTime)
                    // Only the first entry returned by splitImgs is used as the cover image.
                    ImageLoader.showImage(activity!!, AppUtils.splitImgs(bean.img)[0], imgCommodityCover)
                    ImageLoader.showImage(activity!!, bean.headImg, R.drawable.icon_mrtx, imgAvatar)

                    // State 0 shows a pending-review label and state 2 a failed-review label, each
                    // with its own background. State 1 hides the label, and any other value leaves
                    // the view as a recycled row last set it.
                    when (bean.state) {
                        0 -> {
                            tvStatus.visibility = View.VISIBLE
                            tvStatus.text = "审核中"
                            tvStatus.setBackgroundResource(R.drawable.bg_status_1)
                        }
                        1 -> {
                            tvStatus.visibility = View.GONE
                        }
                        2 -> {
                            tvStatus.visibility = View.VISIBLE
                            tvStatus.text = "审核失败"
                            tvStatus.setBackgroundResource(R.drawable.bg_status_2)
                        }
                    }
                    // Deletion runs only when the dialog reports 1; any other result, including
                    // null, does nothing.
                    tvDel.setOnClickListener {
                        CustomDialog.showAlert(
                            activity!!, "确定要删除吗?", 2,
                            onCallback = object : OnCallback<Int> {
                                override fun callback(t: Int?) {
                                    if (t == 1) {
                                        idleDel(position)
                                    }
                                }
                            })
                    }

                    linContent.setOnClickListener(object : IClickListener {
                        override fun onClickView(view: View?) {
                            // State is read again from the list at click time. States 0 and 2 open
                            // the publish screen with the id under "content" for editing. State 1
                            // opens the detail screen with the id under "id".
                            when (commodityList[position].state) {
                                //审核中 审核拒绝 编辑
                                0, 2 -> {
                                    val bundle = Bundle()
                                    bundle.putString("content", commodityList[position].id)
                                    startActivity(Intent(activity, PublishIdleActivity::class.java).putExtras(bundle))
                                }
                                //审核通过 查看更多
                                1 -> {
                                    val bundle = Bundle()
                                    bundle.putString("id", commodityList[position].id)
                                    startActivity(
                                        Intent(activity, CommodityReplaceDetailActivity::class.java)
                                            .putExtras(bundle)
                                    )
                                }
                            }
                        }
                    })
                }

            })
        rvCommodity.adapter = commodityAdapter
    }

    override fun initData() {
        // Load-more stays off until a response shows that the server holds more items than are
        // loaded.
        refresh.setEnableLoadMore(false)
        refresh.setOnRefreshListener {
            myIdleList(false)
        }
        refresh.setOnLoadMoreListener {
            myIdleList(true)
        }
        myIdleList(false)
    }

    /**
     * 我的闲置列表
     */
    @Suppress("UNCHECKED_CAST")
    private fun myIdleList(mIsLoad: Boolean) {
        // Load-more advances the shared page counter, and refresh resets it to 1. The failure
        // paths step it back, so after a failed load-more from page 1 the counter returns to 1 and
        // a retry asks for page 2 again.
        if (mIsLoad) PageBean.DEF_NUM++ else PageBean.DEF_NUM = 1

        HttpRequest.send(
            IHttpManager.request().myIdleList(
                MyApp.userBean?.id ?: "",
                PageBean.DEF_NUM.toString(), "20"
            ),
            object : MyObservableSubscriber<ResultBean<BaseBean<CommodityBean>>>() {
                override fun onSuccess(t: ResultBean<BaseBean<CommodityBean>>) {
                    // Stops the refresh or load animation before anything else, so it ends on
                    // success, server error and failure alike.
                    finishRefresh(refresh)
                    if (t.isSuccess) {
                        // Only a refresh discards the old items; a load-more appends to them.
                        if (!mIsLoad) commodityList.clear()
                        t.data?.let { bean ->
                            bean.list?.let { commodityList.addAll(it) }
                            // Load-more is turned off once the loaded count equals the server
                            // total. With a total of 45, the counts go 20, 40 and 45, and only the
                            // third page turns it off.
                            if (bean.total == commodityList.size)
                                refresh.setEnableLoadMore(false)
                            else
                                refresh.setEnableLoadMore(true)
                            // Uses one column when the server reports no items and two otherwise.
                            if (bean.total == 0)
                                rvCommodity.layoutManager =
                                    GridLayoutManager(activity!!, 1)
                            else
                                rvCommodity.layoutManager =
                                    GridLayoutManager(activity!!, 2)
                        }
                        commodityAdapter?.notifyDataSetChanged()
                    } else {
                        // Undoes the page increment when the server rejects a load-more, then
                        // shows the server's message.
                        if (mIsLoad) PageBean.DEF_NUM--
                        ToastUtils.showShort(t.msg)
                    }
                }

                override fun onFailed(_e: String) {
                    finishRefresh(refresh)
                    if (mIsLoad) PageBean.DEF_NUM--
                    ToastUtils.showShort(_e)
                }

            }
        )
    }

    /**
     * 我的闲置删除
     */
    @Suppress("UNCHECKED_CAST")
    fun idleDel(position: Int) {
        // The request uses the id at the position captured when the row was bound, and a null id
        // is sent as an empty string.
        HttpRequest.send(
            IHttpManager.request().idleDel(commodityList[position].id ?: ""),
            object : MyObservableSubscriber<ResultBean<String>>() {
                override fun onSuccess(t: ResultBean<String>) {
                    if (t.isSuccess) {
                        // The item is removed locally only after the server confirms, so a failed
                        // delete leaves the list untouched.
                        commodityList.removeAt(position)
                        // Applies the same column rule as loading, based on the local count after
                        // removal.
                        if (commodityList.isEmpty())
                            rvCommodity.layoutManager =
                                GridLayoutManager(activity!!, 1)
                        else rvCommodity.layoutManager =
                            GridLayoutManager(activity!!, 2)
                        commodityAdapter?.notifyDataSetChanged()
                    } else ToastUtils.showShort(t.msg)
                }

                override fun onFailed(msg: String) {
                    ToastUtils.showShort(msg)
                }

            }
        )
    }

    companion object {

        @JvmStatic
        fun newInstance(param1: Int) =
            LeaveUnusedFragment().apply {
                arguments = Bundle().apply {
                    putInt(ARG_PARAM1, param1)
                }
            }
    }
}
