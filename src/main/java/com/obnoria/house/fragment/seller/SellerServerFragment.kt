/*
 * Shows a seller's service listings in a paged list with pull-to-refresh and load-more.
 * newInstance packs an index and a shop id into the arguments, and onCreate reads them back.
 * initView binds each row from serverList, and initData wires the refresh layout and fires the
 * first request. getCommodityList fills the shared serverList and pageNum, and the adapter then
 * redraws from that same list. Tapping a row opens the commodity detail screen for that item's id.
 */
package com.obnoria.house.fragment.seller

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.blankj.utilcode.util.ToastUtils
import com.scwang.smartrefresh.layout.SmartRefreshLayout
import com.scwang.smartrefresh.layout.api.RefreshLayout
import com.obnoria.house.R
import com.obnoria.house.activity.commodity.CommodityDetailActivity
import com.obnoria.house.bean.CommodityBean
import com.obnoria.house.http.IHttpManager
import com.obnoria.module.adapter.BaseRecyclerAdapter
import com.obnoria.module.bean.BaseBean
import com.obnoria.module.bean.ResultBean
import com.obnoria.module.callback.IClickListener
import com.obnoria.module.fragment.BaseFragment
import com.obnoria.module.http.HttpRequest
import com.obnoria.module.http.MyObservableSubscriber
import com.obnoria.module.utils.AppUtils
import com.obnoria.module.utils.ImageLoader

import java.math.RoundingMode

class SellerServerFragment : BaseFragment() {
    companion object {
        @JvmStatic
        fun newInstance(param1: Int, param2: String) =
            SellerServerFragment().apply {
                // The keys are the instance vals declared below; apply makes the new fragment the
                // receiver, so they resolve here.
                arguments = Bundle().apply {
                    putInt(ARG_PARAM1, param1)
                    putString(ARG_PARAM2, param2)
                }
            }
    }

    private var param1 = 0
    private var serverAdapter: BaseRecyclerAdapter<CommodityBean>? = null
    private var param2: String = ""

    private val ARG_PARAM1 = "index"
    private val ARG_PARAM2 = "id"

    /**
     * Reused for every request; each call overwrites all four keys, so no value from an earlier
     * page is left behind.
     */
    private val param = HashMap<String, String>()

    private var pageNum = 1

    //服务
    var serverList = ArrayList<CommodityBean>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            param1 = it.getInt(ARG_PARAM1)
            // A missing id becomes an empty string, which is then sent as shopId.
            param2 = it.getString(ARG_PARAM2).orEmpty()
        }
    }

    override fun initView() {
        requireView().findViewById<RecyclerView>(R.id.rvServer).layoutManager = LinearLayoutManager(activity)
        requireView().findViewById<RecyclerView>(R.id.rvServer).isNestedScrollingEnabled = false
        // The adapter is built on serverList itself, so later clear and addAll calls appear once
        // notifyDataSetChanged runs.
        serverAdapter = BaseRecyclerAdapter<CommodityBean>(serverList, R.layout.view_search_commodity_list, object : BaseRecyclerAdapter.OnBindViewListener<CommodityBean> {
            override fun onItemViewBinding(viewHolder: RecyclerView.ViewHolder, position: Int) {
                val bean: CommodityBean = serverList[position]
                // Only the first entry of the split imgs value is shown.
                ImageLoader.showImage(activity!!, AppUtils.splitImgs(bean.imgs)[0], R.drawable.bg_img_def, viewHolder.itemView.findViewById(R.id.rivImg))
                viewHolder.itemView.findViewById<TextView>(R.id.tvName).text = bean.name
                // Uses price when it is set, otherwise priceMin, rounded up to two places, so
                // 12.341 shows as ¥12.35.
                AppUtils.setTextFont(viewHolder.itemView.findViewById(R.id.tvPrice),
                    if (bean.price != null) String.format("¥%s", bean.price?.setScale(2, RoundingMode.UP)) else String.format("¥%s", bean.priceMin?.setScale(2, RoundingMode.UP)), 0, 1)
                // A null sales count is displayed as 0.
                viewHolder.itemView.findViewById<TextView>(R.id.tvSales).text = String.format("销量 %s", if (bean.salesNum == null) 0 else bean.salesNum)
                viewHolder.itemView.findViewById<RelativeLayout>(R.id.rlContent).setOnClickListener(object : IClickListener {
                    override fun onClickView(view: View?) {
                        // The item is looked up by position in serverList at click time, not when
                        // the row is bound.
                        startActivity(Intent(activity, CommodityDetailActivity::class.java).putExtra("id", serverList[position].id))
                    }
                })
            }
        })
        requireView().findViewById<RecyclerView>(R.id.rvServer).adapter = serverAdapter
    }

    override fun initData() {
        // Load more starts off and is turned on only after a response shows that more items
        // remain.
        requireView().findViewById<SmartRefreshLayout>(R.id.refresh).setEnableLoadMore(false)
        requireView().findViewById<SmartRefreshLayout>(R.id.refresh).setOnRefreshListener { refreshLayout: RefreshLayout -> getCommodityList(false) }
        requireView().findViewById<SmartRefreshLayout>(R.id.refresh).setOnLoadMoreListener { refreshLayout: RefreshLayout -> getCommodityList(true) }
        getCommodityList(false)
    }

    /**
     * 分页
     */
    private fun getCommodityList(isLoad: Boolean) {
        if (isLoad)
            // The page counter lives on this fragment; refresh restarts at 1, load
            // more advances before the request.
            pageNum++
        else
            pageNum = 1
        param["shopId"] = param2
        param["type"] = "2"
        param["pageNum"] = pageNum.toString()
        param["pageSize"] = "20"
        HttpRequest.send(IHttpManager.request().getCommodityList(param), object : MyObservableSubscriber<ResultBean<BaseBean<CommodityBean>>>() {
            override fun onSuccess(t: ResultBean<BaseBean<CommodityBean>>) {
                // Stops the refresh or load animation on every successful response, whatever its
                // status.
                finishRefresh(requireView().findViewById(R.id.refresh))
                if (t.isSuccess) {
                    if (!isLoad)
                        // A refresh replaces the list, while load more appends to it.
                        serverList.clear()
                    t.data?.let {
                        it.list?.let {
                            serverList.addAll(it)
                        }
                        // Load more stays on while the loaded count differs from total. With a
                        // total of 45 and pages of 20, it stays on at 20 and 40 and turns off at
                        // 45.
                        if (it.total != serverList.size) {
                            requireView().findViewById<SmartRefreshLayout>(R.id.refresh)?.setEnableLoadMore(true)
                        } else {
                            requireView().findViewById<SmartRefreshLayout>(R.id.refresh)?.setEnableLoadMore(false)
                        }
                    }
                    serverAdapter?.notifyDataSetChanged()
                } else {
                    // Undoes the page advance so the next load more asks for the same page again.
                    if (isLoad) pageNum--
                    ToastUtils.showShort(t.msg)
                }
            }

            override fun onFailed(t: String?) {
                // Also ends the animation on failure so the refresh layout does not stay spinning.
                finishRefresh(requireView().findViewById(R.id.refresh))
                if (isLoad) pageNum--
                ToastUtils.showShort(t)
            }
        })
    }
    override fun layoutID(): Int {
        return R.layout.fragment_seller_server
    }
}
