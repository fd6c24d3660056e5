/*
 * Shows the user's collected commodities in a pull-to-refresh list and lets them open a
 * commodity's detail screen or remove it from the collection. initView builds one adapter over
 * commodityList, the same list that the network callbacks clear, append to and shrink. initData
 * wires pull-to-refresh and load-more to getCollectList, and onResume reloads page one each time
 * the fragment resumes. Paging goes through the shared counter PageBean.DEF_NUM, which is
 * incremented before a load-more and decremented again when that request fails. Removal first asks
 * for confirmation in a dialog, then sends the collect request and drops the row only when the
 * server reports success.
 */
package com.obnoria.house.fragment.personal

import android.content.Intent
import android.graphics.Paint
import android.os.Bundle
import android.view.View
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.blankj.utilcode.util.ToastUtils
import com.makeramen.roundedimageview.RoundedImageView
import com.scwang.smartrefresh.layout.SmartRefreshLayout
import com.scwang.smartrefresh.layout.api.RefreshLayout
import com.scwang.smartrefresh.layout.listener.OnLoadMoreListener
import com.scwang.smartrefresh.layout.listener.OnRefreshListener
import com.obnoria.house.R
import com.obnoria.house.activity.commodity.CommodityDetailActivity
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

/**
 * 个人中心 - 我的收藏 - 商品收藏
 */
class CollectCommodityFragment : BaseFragment() {

    /**
     * The layout must contain rvCommodity and the SmartRefreshLayout with id refresh, because
     * initView, initData and the network callbacks look both up by id.
     */
    override fun layoutID(): Int {
        return R.layout.fragment_collect_commodity
    }

    /**
     * Set from the arguments in onCreate; no other code in this class reads it.
     */
    private var param1 = 0
    /**
     * The same key is used by newInstance to write the argument and by onCreate to read it back.
     */
    private val ARG_PARAM1 = "param1"

    var commodityAdapter: BaseRecyclerAdapter<CommodityBean>? = null
    /**
     * The adapter receives this exact list object, so every change to it must be followed by
     * notifyDataSetChanged for the RecyclerView to show it.
     */
    var commodityList = arrayListOf<CommodityBean>()
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            param1 = it.getInt(ARG_PARAM1)
        }
    }

    override fun initView() {
        requireView().findViewById<RecyclerView>(R.id.rvCommodity).layoutManager = LinearLayoutManager(activity)
        // The bind listener runs for each row shown and reads the row's data straight from
        // commodityList by position.
        commodityAdapter = BaseRecyclerAdapter(commodityList,
            R.layout.view_collect_commodity_list,
            object : BaseRecyclerAdapter.OnBindViewListener<CommodityBean> {
                override fun onItemViewBinding(viewHolder: RecyclerView.ViewHolder, position: Int) {
                    var rlContent = viewHolder.itemView.findViewById<RelativeLayout>(R.id.rlContent)
                    var rivPic = viewHolder.itemView.findViewById<RoundedImageView>(R.id.rivPic)
                    var tvInvalid = viewHolder.itemView.findViewById<TextView>(R.id.tvInvalid)
                    var tvOldPrice = viewHolder.itemView.findViewById<TextView>(R.id.tvOldPrice)
                    var tvCommodityName = viewHolder.itemView.findViewById<TextView>(R.id.tvCommodityName)
                    var tvPrice = viewHolder.itemView.findViewById<TextView>(R.id.tvPrice)
                    var tvSales = viewHolder.itemView.findViewById<TextView>(R.id.tvSales)
                    var tvTag = viewHolder.itemView.findViewById<TextView>(R.id.tvTag)
                    var tvDel = viewHolder.itemView.findViewById<TextView>(R.id.tvDel)

                    // The strike-through flag is OR-ed in, so binding the same recycled view again
                    // leaves the flag unchanged.
                    val center = tvOldPrice.paint
                    center.flags = center.flags or Paint.STRIKE_THRU_TEXT_FLAG

                    // The first entry of the split image string is used as the picture, and the !!
                    // throws if splitImgs returns null.
                    var commodity  = commodityList[position]
                    ImageLoader.showImage(activity!!,
                        AppUtils.splitImgs(commodity.imgs)!![0],
                        R.drawable.bg_img_def,
                        rivPic)

                    tvCommodityName.text = commodity.name
                    // Both views are reset on every bind because ViewHolders are recycled, so a
                    // price or tag shown for an earlier row would otherwise stay visible.
                    tvOldPrice.visibility = View.GONE
                    tvTag.visibility = View.INVISIBLE

                    // Prices are rounded up to two decimals, so 12.341 becomes "¥12.35". Only
                    // saleType 0 with a priceOriginalMin shows the second, struck-through price,
                    // only saleType 2 shows the tag, and any other saleType shows just priceMin.
                    var price = ""
                    if (commodity.saleType == 0) {
                        if (commodity.priceOriginalMin != null) {
                            tvOldPrice.visibility = View.VISIBLE
                            price = String.format("¥%s", commodity.priceMin?.setScale(2, RoundingMode.UP))
                            tvOldPrice.text = price
                            price = String.format("¥%s", commodity.priceOriginalMin?.setScale(2, RoundingMode.UP))
                        } else {
                            price = String.format("¥%s", commodity.priceMin?.setScale(2, RoundingMode.UP))
                        }
                    } else if (commodity.saleType == 2) {
                        tvTag.visibility = View.VISIBLE
                        price = String.format("¥%s", commodity.priceMin?.setScale(2, RoundingMode.UP))
                    } else {
                        price = String.format("¥%s", commodity.priceMin?.setScale(2, RoundingMode.UP))
                    }
                    AppUtils.setTextFont(tvPrice, price, 0, 1)

                    // A null saleNum is shown as 0.
                    tvSales.text = String.format("销量 %d", commodity.saleNum ?: 0)

                    // A row is marked invalid unless state is exactly 1, and a null state also
                    // counts as invalid.
                    if (commodity.state == null || commodity.state != 1) {
                        tvInvalid.visibility = View.VISIBLE
                    } else {
                        tvInvalid.visibility = View.GONE
                    }

                    // The listener is attached again on every bind and passes the objId of the row
                    // at that position under the "id" extra.
                    rlContent.setOnClickListener(object : IClickListener {
                        override fun onClickView(view: View?) {
                            startActivity(Intent(activity, CommodityDetailActivity::class.java)
                                    .putExtra("id", commodityList[position].objId))
                        }
                    })

                    tvDel.setOnClickListener(object : IClickListener {
                        override fun onClickView(view: View?) {
                            CustomDialog.showAlert(activity!!,
                                "确认要取消收藏吗？",
                                2,
                                object : OnCallback<Int> {
                                    // Only a callback value of 1 leads to removal; any other
                                    // value, including null, does nothing.
                                    override fun callback(t: Int?) {
                                        if (t == 1) {
                                            collect(position)
                                        }
                                    }
                                })
                        }
                    })
                }
            })
        requireView().findViewById<RecyclerView>(R.id.rvCommodity).adapter = commodityAdapter
    }

    override fun initData() {
        // Load-more stays off until the first response shows that more items remain.
        requireView().findViewById<SmartRefreshLayout>(R.id.refresh)
            .setEnableLoadMore(false)
        requireView().findViewById<SmartRefreshLayout>(R.id.refresh)
            .setOnRefreshListener(object : OnRefreshListener {
                override fun onRefresh(refreshLayout: RefreshLayout) {
                    getCollectList(false)
                }
            })
        requireView().findViewById<SmartRefreshLayout>(R.id.refresh)
            .setOnLoadMoreListener(object : OnLoadMoreListener {
                override fun onLoadMore(refreshLayout: RefreshLayout) {
                    getCollectList(true)
                }
            })
    }

    override fun onResume() {
        super.onResume()
        // Each resume reloads page one and replaces the list contents.
        getCollectList(false)
    }

    /**
     * When isLoad is true, the next page is fetched and appended. When it is false, paging resets
     * to page 1 and the list is replaced. The page size is 20.
     */
    fun getCollectList(isLoad: Boolean) {
        if (isLoad) {
            // DEF_NUM lives on PageBean rather than on this fragment, so any other code that uses
            // it shares the same counter.
            PageBean.DEF_NUM++
        } else {
            PageBean.DEF_NUM = 1
        }
        HttpRequest.send(IHttpManager.request().collectCommodityList(PageBean.DEF_NUM.toString(), "20"),
            object : MyObservableSubscriber<ResultBean<BaseBean<CommodityBean>>>() {
                override fun onSuccess(t: ResultBean<BaseBean<CommodityBean>>) {
                    // The refresh or load animation is stopped before isSuccess is checked, so it
                    // ends on both branches.
                    finishRefresh(requireView().findViewById<SmartRefreshLayout>(R.id.refresh))
                    if (t.isSuccess) {
                        if (!isLoad) {
                            commodityList.clear()
                        }
                        t.data?.let {
                            it.list?.let { it1 -> commodityList.addAll(it1) }
                            // Example: with a total of 45, load-more stays enabled after page 1
                            // (20 items) and page 2 (40 items), and is disabled once page 3 brings
                            // the list to 45. A null total always keeps load-more enabled.
                            if (it.total == null || it.total != commodityList.size) {
                                requireView().findViewById<SmartRefreshLayout>(R.id.refresh)?.setEnableLoadMore(true)
                            } else {
                                requireView().findViewById<SmartRefreshLayout>(R.id.refresh)?.setEnableLoadMore(false)
                            }
                        }
                        commodityAdapter?.notifyDataSetChanged()
                    } else {
                        if (isLoad) {
                            // Rolling the page back means the next load-more asks for the same
                            // page again instead of skipping it.
                            PageBean.DEF_NUM--
                        }
                        ToastUtils.showShort(t.msg)
                    }
                }

                override fun onFailed(t: String?) {
                    if (isLoad) {
                        // This mirrors the rollback in onSuccess so that a network failure does
                        // not move the page counter forward.
                        PageBean.DEF_NUM--
                    }
                    finishRefresh(requireView().findViewById<SmartRefreshLayout>(R.id.refresh))
                    ToastUtils.showShort(t)
                }
            })
    }

    private fun collect(pos: Int) {
        // On success the row at pos is removed from the local list rather than reloading from the
        // server.
        HttpRequest.send(IHttpManager.request().collect(commodityList[pos].objId, "0"),
            object : MyObservableSubscriber<ResultBean<String>>(activity) {
                override fun onSuccess(t: ResultBean<String>) {
                    if (t.isSuccess) {
                        commodityList.removeAt(pos)
                        commodityAdapter?.notifyDataSetChanged()
                    } else {
                        ToastUtils.showShort(t.msg)
                    }
                }

                override fun onFailed(t: String?) {
                    ToastUtils.showShort(t)
                }
            })
    }

    companion object {
        /**
         * Use this factory method to create a new instance of
         * this fragment using the provided parameters.
         *
         * @param param1 Parameter 1.
         * @return A new instance of fragment CollectCommodityFragment.
         */
        @JvmStatic
        fun newInstance(param1: Int) =
            CollectCommodityFragment().apply {
                // param1 is stored under ARG_PARAM1, which onCreate reads back into the param1
                // field.
                arguments = Bundle().apply {
                    putInt(ARG_PARAM1, param1)
                }
            }
    }
}
