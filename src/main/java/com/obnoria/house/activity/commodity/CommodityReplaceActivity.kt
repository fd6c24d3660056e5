/*
 * Shows a paged grid of commodities loaded through IHttpManager's myIdleList, with pull-to-refresh
 * and load-more. initView builds an adapter that reads commodityList by position, and initData
 * wires the refresh layout, then makes the first request. idleList is the single path for both
 * refresh and paging. It moves the global page counter PageBean.DEF_NUM, sends the request,
 * replaces or appends items, turns load-more on or off, and rebinds the grid. Tapping an item
 * opens CommodityReplaceDetailActivity with that item's id.
 */
package com.obnoria.house.activity.commodity

import android.content.Intent
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView

import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.blankj.utilcode.util.ToastUtils
import com.makeramen.roundedimageview.RoundedImageView
import com.scwang.smartrefresh.layout.listener.OnLoadMoreListener
import com.obnoria.house.R
import com.obnoria.house.bean.CommodityBean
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

import kotlinx.android.synthetic.main.activity_commodity_replace.*

import java.math.RoundingMode

class CommodityReplaceActivity : BaseActivity(), IClickListener {

    private var commodityAdapter: BaseRecyclerAdapter<CommodityBean>? = null
    /**
     * This is the adapter's backing list. It is changed in place and then followed by
     * notifyDataSetChanged, so it must not be reassigned.
     */
    var commodityList = ArrayList<CommodityBean>()

    override fun layoutID() = R.layout.activity_commodity_replace

    override fun initView() {
        MyBarUtils.setTitle(this, true, titleView)

        // The grid starts with two columns, and idleList switches it to one column whenever the
        // list is empty.
        rvCommodity.layoutManager =
            GridLayoutManager(this, 2)
        commodityAdapter = BaseRecyclerAdapter(
            commodityList,
            R.layout.view_replace_commodity_list,
            object : BaseRecyclerAdapter.OnBindViewListener<CommodityBean> {
                override fun onItemViewBinding(viewHolder: RecyclerView.ViewHolder, position: Int) {
                    viewHolder.itemView.run {
                        val linContent = findViewById<LinearLayout>(R.id.linContent)
                        val imgCommodityCover = findViewById<RoundedImageView>(R.id.imgCommodityCover)
                        val imgHead = findViewById<RoundedImageView>(R.id.imgHead)
                        val tvCommodityName = findViewById<TextView>(R.id.tvCommodityName)
                        val tvPrice = findViewById<TextView>(R.id.tvPrice)
                        val tvNickname = findViewById<TextView>(R.id.tvNickname)
                        val tvTime = findViewById<TextView>(R.id.tvTime)

                        val bean = commodityList[position]
                        tvCommodityName.text = bean.name

                        ImageLoader.showImage(
                            this@CommodityReplaceActivity,
                            AppUtils.splitImgs(bean.img)[0],
                            imgCommodityCover
                        )

                        // Rounds up to two decimals, so 12.341 becomes "¥12.35" and 5 becomes
                        // "¥5.00".
                        val price = String.format("¥%s", bean.price?.setScale(2, RoundingMode.UP))
                        // The arguments 0 and 1 span the leading ¥ character of price.
                        AppUtils.setTextFont(tvPrice, price, 0, 1)

                        // R.drawable.icon_mrtx is passed as the default image for the head
                        // picture.
                        ImageLoader.showImage(this@CommodityReplaceActivity, bean.headImg, R.drawable.icon_mrtx, imgHead)
                        tvNickname.text = bean.nickname

                        tvTime.text = AppUtils.splitTime(bean.createTime)

                        linContent.setOnClickListener(object : IClickListener {
                            override fun onClickView(view: View?) {
                                // The id is read from commodityList at click time, not taken from
                                // the bean captured during binding.
                                startActivity(Intent(this@CommodityReplaceActivity, CommodityReplaceDetailActivity::class.java)
                                    .putExtra("id", commodityList[position].id))
                            }
                        })
                    }
                }

            })
        rvCommodity.adapter = commodityAdapter
    }

    override fun initData() {
        // Load-more stays off until a response shows that more items remain.
        refresh.setEnableLoadMore(false)
        // Pulling down reloads from page 1.
        refresh.setOnRefreshListener { refreshLayout -> idleList(false) }
        refresh.setOnLoadMoreListener(OnLoadMoreListener { refreshLayout -> idleList(true) })

        idleList(false)
        titleView.btnBack.setOnClickListener(this)
    }

    private fun idleList(isLoad: Boolean) {
        if (isLoad) {
            // The page number is advanced before the request and stepped back on failure, so a
            // retry asks for the same page. For example, page 2 becomes 3, and a failure returns
            // it to 2.
            PageBean.DEF_NUM++
        } else {
            PageBean.DEF_NUM = 1
        }
        // The arguments are null, the page number as a string, and a page size of 20.
        val call = IHttpManager.request().myIdleList(
            null,
            PageBean.DEF_NUM.toString(),
            "20"
        )
        HttpRequest.send(call,
            object : MyObservableSubscriber<ResultBean<BaseBean<CommodityBean>>>() {
                override fun onSuccess(t: ResultBean<BaseBean<CommodityBean>>) {
                    // Stops the refresh or load animation whatever the result is.
                    finishRefresh(refresh)
                    if (t.isSuccess) {
                        if (!isLoad) {
                            // The list is cleared only on refresh, so load-more appends to what is
                            // already shown.
                            commodityList.clear()
                        }
                        t.data?.apply {
                            list?.apply {
                                commodityList.addAll(this)
                            }

                            // If total is 45, load-more stays on after 40 items and turns off at
                            // 45. A null total leaves it on.
                            if (total != null && total == commodityList.size) {
                                refresh.setEnableLoadMore(false)
                            } else {
                                refresh.setEnableLoadMore(true)
                            }
                        }

                        // An empty list collapses the grid to one column, and any items restore
                        // two columns.
                        if (commodityList.isEmpty()) {
                            (rvCommodity.layoutManager as? GridLayoutManager)?.spanCount = 1
                        } else {
                            (rvCommodity.layoutManager as? GridLayoutManager)?.spanCount = 2
                        }

                        // Rebinds every row, because items were cleared or appended in bulk.
                        commodityAdapter?.notifyDataSetChanged()
                    } else {
                        if (isLoad) PageBean.DEF_NUM--
                        ToastUtils.showShort(t.msg)
                    }
                }

                override fun onFailed(t: String?) {
                    finishRefresh(refresh)
                    if (isLoad) PageBean.DEF_NUM--
                    ToastUtils.showShort(t)
                }

            })
    }

    /**
     * Only the back button is handled here; it is registered in initData.
     */
    override fun onClickView(view: View?) {
        when (view?.id) {
            R.id.btnBack -> finish()
        }
    }

}
