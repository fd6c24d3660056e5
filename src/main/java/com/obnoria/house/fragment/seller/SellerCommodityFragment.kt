/*
 * Shows one shop's commodities in a paged RecyclerView with pull-to-refresh and load-more.
 * onCreate reads the shop id from the arguments set by newInstance. initView binds each
 * CommodityBean row, picking the price text by saleType. initData wires the refresh layout and
 * fetches page 1. Every response fills commodityList, the same list the adapter draws, and each
 * load-more request advances the shared pageNum counter.
 */
package com.obnoria.house.fragment.seller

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
import kotlinx.android.synthetic.main.fragment_seller_commodity.*
import java.math.RoundingMode

/**
 * 商户的商品列表的fragment
 *
 */
class SellerCommodityFragment : BaseFragment() {
    /**
     * Built in initView over commodityList itself, so changing that list and calling
     * notifyDataSetChanged is what redraws the rows.
     */
    private var commodityAdapter : BaseRecyclerAdapter<CommodityBean>? = null

    private var param1 : Int = 0
    /**
     * Shop id from the arguments, sent as shopId on every request. It stays "" when no arguments
     * were given or the id is missing.
     */
    private var param2 : String = ""
    private val ARG_PARAM1 = "index"
    private val ARG_PARAM2 = "id"

    /**
     * Reused by every request. Each call overwrites the same four keys rather than building a new
     * map.
     */
    private val param = HashMap<String,String>()
    /**
     * Page of the most recent request, starting at 1.
     */
    private var pageNum = 1
    var commodityList = ArrayList<CommodityBean>()

    override fun layoutID(): Int {
        return R.layout.fragment_seller_commodity
    }

    override fun initView() {
        rvCommodity.layoutManager = LinearLayoutManager(activity)
        rvCommodity.isNestedScrollingEnabled = false
        commodityAdapter = BaseRecyclerAdapter(commodityList,R.layout.view_search_commodity_list,object : BaseRecyclerAdapter.OnBindViewListener<CommodityBean>{
            override fun onItemViewBinding(viewHolder: RecyclerView.ViewHolder, position: Int) {
                val layout = viewHolder.itemView.findViewById<RelativeLayout>(R.id.rlContent)
                val image = viewHolder.itemView.findViewById<RoundedImageView>(R.id.image)
                val tvName = viewHolder.itemView.findViewById<TextView>(R.id.tvName)
                val tvPrice = viewHolder.itemView.findViewById<TextView>(R.id.tvPrice)
                val tvOldPrice = viewHolder.itemView.findViewById<TextView>(R.id.tvOldPrice)
                val tvTag = viewHolder.itemView.findViewById<TextView>(R.id.tvTag)
                val tvSales = viewHolder.itemView.findViewById<TextView>(R.id.tvSales)

                // Read from commodityList by adapter position, so the list must not change without
                // a matching adapter notify.
                val bean = commodityList[position]

                //商品图片
                ImageLoader.showImage(activity!!,
                    AppUtils.splitImgs(bean.imgs)[0], R.drawable.bg_img_def,image)

                //商品名称
                tvName.text = bean.name

                //商品类型
                tvTag.visibility = View.INVISIBLE
                //商品原价
                tvOldPrice.visibility = View.GONE

                val priceString: String
                // The old-price line is hidden by default and the tag is invisible by default, so
                // each branch only needs to turn on what it shows.
                when (bean.saleType) {
                    0->{
                        //是原价
                        if(bean.priceOriginalMin != null) {
                            // Shown only when priceOriginalMin exists, with a strike-through added
                            // to the view's existing paint flags.
                            tvOldPrice.visibility = View.VISIBLE
                            tvOldPrice.paintFlags = tvOldPrice.paintFlags or Paint.STRIKE_THRU_TEXT_FLAG
                            var oldPriceString: String
                            // setScale(2, UP) rounds away from zero to two decimals, so 12.341
                            // becomes "¥12.35" and 5 becomes "¥5.00".
                            oldPriceString = String.format("¥%s", bean.priceMin?.setScale(2, RoundingMode.UP))
                            AppUtils.setTextFont(tvOldPrice, oldPriceString, 0, 1)

                            // In this branch the large price text comes from priceOriginalMin,
                            // while the struck-through text above comes from priceMin.
                            priceString = String.format("¥%s", bean.priceOriginalMin?.setScale(2, RoundingMode.UP))
                        }else{
                            priceString = String.format("¥%s", bean.priceMin?.setScale(2, RoundingMode.UP))
                        }
                    }
                    // This branch, the seckill branch and the else branch use the same rule: price
                    // when it is present, otherwise priceMin.
                    1 -> { //是会员价
                        priceString = if(bean.price != null){
                            String.format("¥%s", bean.price?.setScale(2, RoundingMode.UP))
                        }else{
                            String.format("¥%s", bean.priceMin?.setScale(2, RoundingMode.UP))
                        }
                    }
                    // Only saleType 2 makes the tag visible. The other branches leave it invisible
                    // but still taking up layout space.
                    2->{ //是秒杀价
                        tvTag.visibility = View.VISIBLE
                        priceString = if(bean.price != null){
                            String.format("¥%s", bean.price?.setScale(2, RoundingMode.UP))
                        }else{
                            String.format("¥%s", bean.priceMin?.setScale(2, RoundingMode.UP))
                        }
                    }
                    else -> {
                        priceString = if(bean.price != null){
                            String.format("¥%s", bean.price?.setScale(2, RoundingMode.UP))
                        }else{
                            String.format("¥%s", bean.priceMin?.setScale(2, RoundingMode.UP))
                        }
                    }
                }
                AppUtils.setTextFont(tvPrice, priceString, 0, 1)
                //销量
                tvSales.text = String.format("销量 %s",bean.salesNum ?: 0)
                // The click reads the id through the position captured at bind time and passes it
                // as the "id" extra.
                layout.setOnClickListener(object : IClickListener {
                    override fun onClickView(view: View) {
                        //跳转到商品详情
                        startActivity(
                            Intent(
                                activity,
                                CommodityDetailActivity::class.java
                            ).putExtra("id", commodityList[position].id))
                    }
                })
            }
        })

        rvCommodity.adapter = commodityAdapter
        rvCommodity.isFocusable = false
    }

    override fun initData() {
        // Load-more stays off until a successful response shows that more items may remain.
        refresh.isEnableLoadMore = false
        refresh.setOnRefreshListener {
            getCommodityList(false)
        }
        refresh.setOnLoadMoreListener {
            getCommodityList(true)
        }

        // The first fetch runs as a refresh, so it starts at page 1 and replaces whatever is in
        // the list.
        getCommodityList(false)
    }

    /**
     * isLoad true appends the next page, and false reloads from page 1 and replaces the list once
     * the response succeeds.
     */
    private fun getCommodityList(isLoad: Boolean) {
        //获取商品列表
        if (isLoad) {
            // pageNum belongs to this fragment. Load-more advances it one page
            // before the request is sent, and refresh resets it to page 1.
            pageNum += 1
        } else {
            pageNum = 1
        }
        // The shop id and type 1 are the same on every call. Only pageNum changes between
        // requests.
        param["shopId"] = param2
        param["type"] = "1"
        param["pageNum"] = pageNum.toString()
        param["pageSize"] = "20"
        HttpRequest.send(IHttpManager.request().getCommodityList(param),
            object :
                MyObservableSubscriber<ResultBean<BaseBean<CommodityBean>>>() {
                override fun onSuccess(t: ResultBean<BaseBean<CommodityBean>>) {
                    // The refresh or load animation is stopped first, on both success and failure.
                    finishRefresh(refresh)
                    if (t.isSuccess) {
                        // The list is cleared only when the new data has arrived, so a failed
                        // refresh keeps the old items on screen.
                        if (!isLoad) {
                            commodityList.clear()
                        }
                        if (t.data != null) {
                            if (t.data!!.list != null) {
                                commodityList.addAll(t.data!!.list!!)
                            }
                            // Load-more stays enabled while the total is unknown or differs from
                            // the items held so far. With total 45 and pages of 20, it stays on at
                            // 20 and 40 items and turns off at 45.
                            if (t.data!!.total == null || t.data!!.total!! != commodityList.size) {
                                refresh?.isEnableLoadMore = true
                            } else {
                                refresh?.isEnableLoadMore = false
                            }
                        }
                        commodityAdapter?.notifyDataSetChanged()
                    } else {
                        // Takes back the increment made before the request, so the next load-more
                        // asks for the same page again.
                        if (isLoad) pageNum -= 1
                        ToastUtils.showShort(t.msg)
                    }
                }

                override fun onFailed(t: String?) {
                    finishRefresh(refresh)
                    // A failure while loading more also rolls back the page, matching the
                    // unsuccessful-result path above.
                    if (isLoad) pageNum -= 1
                    ToastUtils.showShort(t)
                }
            })

    }

    companion object {
        /**
         * @param param1 索引
         * @param param2 商户id
         * @return A new instance of fragment SellerCommodityFragment.
         */
        @JvmStatic
        fun newInstance(param1: Int, param2: String) =
            SellerCommodityFragment().apply {
                // The keys are the instance fields ARG_PARAM1 and ARG_PARAM2 of the new fragment,
                // the same ones onCreate reads back.
                arguments = Bundle().apply {
                    putInt(ARG_PARAM1, param1)
                    putString(ARG_PARAM2, param2)
                }
            }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // With no arguments, param1 stays 0 and param2 stays "".
        arguments?.let {
            param1 = it.getInt(ARG_PARAM1)
            param2 = it.getString(ARG_PARAM2) ?: ""
        }
    }
}
