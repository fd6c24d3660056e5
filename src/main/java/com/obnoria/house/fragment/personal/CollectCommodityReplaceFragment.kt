/*
 * Shows the user's collected trade commodities in a pull-to-refresh grid and opens a detail screen
 * when an item is tapped. Items load in pages of 20 from collectDealList. Each resume and each
 * refresh fetch page one, while load-more fetches the next page. The page number is kept in
 * PageBean.DEF_NUM rather than in the fragment, raised before a load-more request and lowered
 * again if that request fails. Load-more stays enabled only while the server's total differs from
 * the number of items held locally.
 */
package com.obnoria.house.fragment.personal

import android.content.Intent
import android.os.Bundle
import android.view.View

import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.blankj.utilcode.util.ToastUtils
import com.obnoria.house.R
import com.obnoria.house.activity.commodity.CommodityReplaceDetailActivity
import com.obnoria.house.bean.CommodityBean
import com.obnoria.house.http.IHttpManager
import com.obnoria.module.adapter.BaseRecyclerAdapter
import com.obnoria.module.bean.BaseBean
import com.obnoria.module.bean.PageBean
import com.obnoria.module.bean.ResultBean
import com.obnoria.module.callback.IClickListener
import com.obnoria.module.fragment.BaseFragment
import com.obnoria.module.http.HttpRequest
import com.obnoria.module.http.MyObservableSubscriber
import com.obnoria.module.utils.AppUtils
import com.obnoria.module.utils.ImageLoader

import kotlinx.android.synthetic.main.fragment_collect_commodity_replace.*
import kotlinx.android.synthetic.main.view_replace_commodity_list.view.*

import java.math.RoundingMode

/**
 * 交易收藏
 */
class CollectCommodityReplaceFragment : BaseFragment() {
    /**
     * Filled from the fragment arguments in onCreate and stays 0 when none were set.
     */
    private var param1: Int = 0
    private val ARG_PARAM1 = "param1"

    /**
     * newInstance puts param1 into the arguments bundle under ARG_PARAM1, which is where onCreate
     * reads it back.
     */
    companion object {
        @JvmStatic
        fun newInstance(param1: Int) = CollectCommodityReplaceFragment().apply {
            arguments = Bundle().apply {
                putInt(ARG_PARAM1, param1)
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            param1 = it.getInt(ARG_PARAM1)
        }
    }

    private var commodityAdapter: BaseRecyclerAdapter<CommodityBean>? = null
    /**
     * Backing list shared by the adapter and the binder, which index it by adapter position.
     */
    var commodityList = ArrayList<CommodityBean>()
    override fun initView() {
        // Starts with two columns; getCollectList switches to one column when the list is empty.
        rvCommodity.layoutManager = GridLayoutManager(activity, 2)
        commodityAdapter =
            BaseRecyclerAdapter(commodityList, R.layout.view_replace_commodity_list, ItemBinder())
        rvCommodity.adapter = commodityAdapter
    }

    override fun initData() {
        // Load-more stays off until a response shows that more items remain on the server.
        refresh.setEnableLoadMore(false)
        refresh.setOnRefreshListener {
            getCollectList(false)
        }
        refresh.setOnLoadMoreListener {
            getCollectList(true)
        }
    }


    /**
     * Every resume reloads from page one, so items removed elsewhere drop out when the user
     * returns.
     */
    override fun onResume() {
        super.onResume()
        getCollectList(false)
    }

    /**
     * 获取收藏列表
     */
    fun getCollectList(isLoad: Boolean) {
        // For example, after page 2 has loaded, load-more sets DEF_NUM to 3, while a refresh
        // resets it to 1.
        if (isLoad) {
            PageBean.DEF_NUM += 1
        } else PageBean.DEF_NUM = 1
        HttpRequest.send(IHttpManager.request().collectDealList(PageBean.DEF_NUM.toString(),
            "20"), object :
            MyObservableSubscriber<ResultBean<BaseBean<CommodityBean>>>() {
            override fun onSuccess(t: ResultBean<BaseBean<CommodityBean>>) {
                finishRefresh(refresh)
                if (t.isSuccess()) {
                    // Only a refresh clears the list; a load-more appends its page to the items
                    // already shown.
                    if (!isLoad) commodityList.clear()
                    t.data?.let { it ->
                        it.list?.let { commodityList.addAll(it) }
                        // For example, a total of 45 with 40 items held keeps load-more on, and 45
                        // held turns it off. A null total leaves it on.
                        if (it.total == null || it.total != commodityList.size) {
                            refresh?.setEnableLoadMore(true)
                        } else refresh?.setEnableLoadMore(false)
                    }
                    // One column when the list is empty, two columns otherwise.
                    if (commodityList.isEmpty()) (rvCommodity?.layoutManager as? GridLayoutManager)?.spanCount =
                        1 else {
                        (rvCommodity?.layoutManager as? GridLayoutManager)?.spanCount = 2
                    }
                    commodityAdapter?.notifyDataSetChanged()
                } else {
                    // Undoes the increment so the next load-more asks for the same page again.
                    if (isLoad) PageBean.DEF_NUM -= 1
                    ToastUtils.showShort(t.msg)
                }
            }

            override fun onFailed(t: String?) {
                // Same rollback as for an unsuccessful result, applied when the request itself
                // fails.
                if (isLoad) PageBean.DEF_NUM -= 1
                finishRefresh(refresh)
                ToastUtils.showShort(t)
            }

        })
    }

    override fun layoutID(): Int = R.layout.fragment_collect_commodity_replace

    inner class ItemBinder : BaseRecyclerAdapter.OnBindViewListener<CommodityBean> {
        override fun onItemViewBinding(holder: RecyclerView.ViewHolder, position: Int) {
            val root = holder.itemView.linContent
            val imgCommodityCover = holder.itemView.imgCommodityCover
            val imgHead = holder.itemView.imgHead
            val tvInvalid = holder.itemView.tvInvalid
            val tvCommodityName = holder.itemView.tvCommodityName
            val tvCommodityPrice = holder.itemView.tvPrice
            val tvCommodityUserName = holder.itemView.tvNickname
            val tvTime = holder.itemView.tvTime
            val bean = commodityList[position]
            // A delFlag of 1 shows the invalid marker; any other value hides it.
            if (bean.delFlag == 1) tvInvalid.visibility = View.VISIBLE else tvInvalid.visibility =
                View.GONE
            tvCommodityName.text = bean.name
            // Only the first image of the split img value is used as the cover.
            ImageLoader.showImage(activity!!, AppUtils.splitImgs(bean.img)[0], R.drawable.bg_img_def, imgCommodityCover)
            ImageLoader.showImage(activity!!,
                bean.headImg,
                R.drawable.icon_mrtx,
                imgHead)
            tvCommodityUserName.text = bean.nickname
            // Rounds the price up to two decimals, so 12.341 shows as ¥12.35; the range 0 to 1
            // passed to setTextFont spans just the ¥ sign.
            AppUtils.setTextFont(
                tvCommodityPrice, String.format("¥%s", bean.price?.setScale(2,
                    RoundingMode.UP)), 0, 1)
            tvTime.text = AppUtils.splitTime(bean.createTime)
            root.setOnClickListener(ShowDetailWithIdClickListener(position))
        }

        private inner class ShowDetailClickListener : IClickListener {
            override fun onClickView(view: View?) {
                startActivity(Intent(activity!!,
                    CommodityReplaceDetailActivity::class.java))
            }
        }

        /**
         * Captures the position at bind time, looks up objId in commodityList at click time and
         * passes it as the "id" extra.
         */
        private inner class ShowDetailWithIdClickListener(private val position: Int) :
            IClickListener {
            override fun onClickView(view: View?) {
                startActivity(Intent(activity!!,
                    CommodityReplaceDetailActivity::class.java).putExtra("id",
                    commodityList[position].objId))
            }
        }
    }
}
