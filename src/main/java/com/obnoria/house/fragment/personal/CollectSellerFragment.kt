/*
 * Shows the user's saved sellers as a refreshable, paged list, with a three-column grid of each
 * seller's goods inside every row. The refresh layout's pull and load-more listeners call
 * getSellerList, which fills sellerList one page at a time. Every page request reads and writes
 * the shared PageBean.DEF_NUM counter, and onResume reloads the first page. Each row opens the
 * seller's or a product's detail screen on tap. Its delete button asks for confirmation and then
 * calls collect, which removes the row once the server accepts.
 */
package com.obnoria.house.fragment.personal

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.LinearLayout
import android.widget.RatingBar
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.amap.api.maps.AMapUtils
import com.amap.api.maps.model.LatLng
import com.blankj.utilcode.util.ToastUtils
import com.makeramen.roundedimageview.RoundedImageView
import com.scwang.smartrefresh.layout.api.RefreshLayout
import com.scwang.smartrefresh.layout.listener.OnLoadMoreListener
import com.scwang.smartrefresh.layout.listener.OnRefreshListener
import com.obnoria.house.MyApp
import com.obnoria.house.R
import com.obnoria.house.activity.commodity.CommodityDetailActivity
import com.obnoria.house.activity.seller.SellerDetailActivity
import com.obnoria.house.bean.CommodityBean
import com.obnoria.house.bean.SellerBean
import com.obnoria.house.http.IHttpManager
import com.obnoria.house.utils.MapUtils
import com.obnoria.module.adapter.BaseNotEmptyRecyclerAdapter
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
import kotlinx.android.synthetic.main.fragment_collect_seller.*

import java.math.BigDecimal
import java.math.RoundingMode

/**
 * Fragment backed by one mutable sellerList that is shared by the adapter, the paging code and the
 * delete flow.
 */
class CollectSellerFragment : BaseFragment() {

    private val ARG_PARAM1 = "param1"

    /**
     * Set from the arguments bundle in onCreate; it stays 0 when newInstance was not used.
     */
    private var param1: Int = 0

    var sellerAdapter: BaseRecyclerAdapter<SellerBean>? = null
    /**
     * Holds every row loaded so far across pages; getSellerList clears it only on a first-page
     * load.
     */
    var sellerList = ArrayList<SellerBean>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            // Reads the int that newInstance stored under ARG_PARAM1.
            param1 = it.getInt(ARG_PARAM1)
        }
    }

    override fun layoutID(): Int =R.layout.fragment_collect_seller

    /**
     * Builds the seller list's adapter once; each row is then filled by the bind listener below.
     */
    override fun initView() {
        val sellerLayoutManager = LinearLayoutManager(activity)
        rvSeller.layoutManager = sellerLayoutManager
        sellerAdapter = BaseRecyclerAdapter(
            sellerList,
            R.layout.view_collect_seller_list,
            object : BaseRecyclerAdapter.OnBindViewListener<SellerBean> {
                override fun onItemViewBinding(viewHolder: RecyclerView.ViewHolder, position: Int) {
                    val rlSeller = viewHolder.itemView.findViewById<RelativeLayout>(R.id.rlSeller)
                    val tvSellerDis = viewHolder.itemView.findViewById<TextView>(R.id.tvSellerDis)
                    val tvSellerName = viewHolder.itemView.findViewById<TextView>(R.id.tvSellerName)
                    val rtbScore = viewHolder.itemView.findViewById<RatingBar>(R.id.rtbScore)
                    val imgSellerCover = viewHolder.itemView.findViewById<RoundedImageView>(R.id.imgSellerCover)
                    val rvCommodity = viewHolder.itemView.findViewById<RecyclerView>(R.id.rvCommodity)

                    val tvDel = viewHolder.itemView.findViewById<TextView>(R.id.tvDel)
                    //initView
                    rvCommodity.isNestedScrollingEnabled = false
                    val commodityLayoutManager = GridLayoutManager(activity, 3)
                    rvCommodity.layoutManager = commodityLayoutManager

                    //initData
                    val item = sellerList[position]
                    // Only the first image from the split imgs string is shown as the cover.
                    val url = AppUtils.splitImgs(item.imgs)[0]
                    ImageLoader.showImage(activity!!, url, R.drawable.bg_img_def, imgSellerCover)
                    tvSellerName.text = item.name
                    // The score is halved for the star bar, so a score of 7 shows 3.5 stars; a
                    // null score shows 0.
                    rtbScore.rating = (item.score ?: 0).toDouble().div(2).toFloat()
                    // The rating ratio is rounded up to two places, so 95.121 becomes 95.13. The
                    // straight-line distance in metres from the current location to the seller
                    // goes through a float-to-string-to-BigDecimal conversion before
                    // MapUtils.distance formats it. A missing location or coordinate falls back to
                    // 0.0.
                    val tvSellerAdd = "好评率 ${(item.scoreRatio ?: BigDecimal(0)).setScale(2,
                        RoundingMode.UP)}%  <${MapUtils.distance(
                        AMapUtils.calculateLineDistance(
                            LatLng(MyApp.aMapLocation?.latitude ?: 0.0, MyApp.aMapLocation?.longitude ?: 0.0),
                            LatLng(item.lat ?: 0.0, item.lon ?: 0.0)
                        ).toString().toBigDecimal()
                    )}"
                    tvSellerDis.text = tvSellerAdd

                    //设置商品列表
                    val goodsList = sellerList[position].goodsList?:ArrayList()
                    // A new inner adapter is created on every bind of the row, so recycled rows
                    // never keep the goods of another seller.
                    val commodityAdapter = BaseNotEmptyRecyclerAdapter<CommodityBean>(
                        goodsList,
                        R.layout.view_search_seller_commodity_list,
                        object : BaseNotEmptyRecyclerAdapter.OnBindViewListener<CommodityBean> {
                            // This position shadows the outer row position and indexes goodsList,
                            // not sellerList.
                            override fun onItemViewBinding(
                                baseViewHolder: BaseNotEmptyRecyclerAdapter<CommodityBean>.ViewHolder,
                                position: Int
                            ) {
                                val linCommodity = baseViewHolder.itemView.findViewById<LinearLayout>(R.id.linCommodity)
                                val imgCommodityCover = baseViewHolder.itemView.findViewById<RoundedImageView>(R.id.imgCommodityCover)
                                val tvCommodityPrice = baseViewHolder.itemView.findViewById<TextView>(R.id.tvCommodityPrice)
                                //init
                                val item = goodsList[position]
                                val arr = AppUtils.splitImgs(item.imgs)
                                ImageLoader.showImage(activity!!, arr[0], R.drawable.bg_img_def, imgCommodityCover)
                                // The price gets a leading ¥ and is rounded up to two places. The
                                // 0,1 range passed to setTextFont covers the currency sign.
                                AppUtils.setTextFont(tvCommodityPrice, String.format("¥%s", item.price?.setScale(2, RoundingMode.UP)),0,1)
                                linCommodity.setOnClickListener(object: IClickListener {
                                    override fun onClickView(view: View?) {
                                        // Opens the product detail screen with the product's id
                                        // under the "id" extra.
                                        startActivity(
                                            Intent(activity, CommodityDetailActivity::class.java).putExtra(
                                                "id",
                                                goodsList[position].id
                                            )
                                        )
                                    }

                                })

                            }
                        }
                    )
                    rvCommodity.adapter  = commodityAdapter

                    rlSeller.setOnClickListener(
                        object : IClickListener{
                            override fun onClickView(view: View?)  {
                                // Opens the seller detail screen, passing the seller's objId under
                                // the "id" extra.
                                startActivity(
                                    Intent(activity, SellerDetailActivity::class.java).putExtra(
                                        "id",
                                        sellerList[position].objId
                                    )
                                )
                            }
                        }
                    )

                    //删除
                    tvDel.setOnClickListener(object : IClickListener{
                        override fun onClickView(view: View?) {
                             // The removal request is sent only when the dialog's callback returns
                             // 1; any other value or null leaves the row as it is.
                             CustomDialog.showAlert(
                                 activity!!,
                                 "确认要取消收藏吗？",
                                 2,
                                 object : OnCallback<Int> {
                                     override fun callback(t: Int?) {
                                         if (t != null) {
                                             if(t == 1) {
                                                 // Uses the row position captured at bind time.
                                                 // Because collect redraws the whole list after a
                                                 // removal, every row is rebound and gets its new
                                                 // position.
                                                 collect(position)
                                             }
                                         }
                                     }
                                 }
                             )
                        }
                    })
                }
            })
        rvSeller.adapter = sellerAdapter
    }

    override fun initData() {
        // Load-more starts off and is switched on only after a response shows that more rows
        // exist.
        refresh.setEnableLoadMore(false)
        refresh.setOnRefreshListener(object : OnRefreshListener {
            override fun onRefresh(it: RefreshLayout) {
                getSellerList(false)
            }

        })

        refresh.setOnLoadMoreListener(object : OnLoadMoreListener{
            override fun onLoadMore(it: RefreshLayout) {
                getSellerList(true)
            }

        })
    }

    override fun onResume() {
        super.onResume()

        // 获取商家列表
        getSellerList(false)
    }

    //收藏/取消收藏
    fun collect(index:Int){
        HttpRequest.send(
            IHttpManager.request().collect(
                objId = sellerList[index].objId, objType = "2"
            ),
            object : MyObservableSubscriber<ResultBean<String>>(activity) {
                override fun onSuccess(
                    t: ResultBean<String>
                ) {
                    if (t.isSuccess) {
                        sellerList.removeAt(index)
                        // A full redraw rather than a single-item removal, so the positions
                        // captured by the other rows' click listeners are refreshed.
                        sellerAdapter?.notifyDataSetChanged()
                    }else{
                        ToastUtils.showShort(t.msg)
                    }
                }

                override fun onFailed(t: String?) {
                    ToastUtils.showShort(t)
                }
            }
        )
    }

    /**
     * Loads one page of 20 sellers. If isLoad is true it appends the next page, otherwise it
     * resets to page 1 and replaces the list.
     */
    private fun getSellerList(isLoad:Boolean) {
        if (isLoad) {
            // PageBean.DEF_NUM is one shared counter, so it is stepped before the request and
            // stepped back when the request fails.
            PageBean.DEF_NUM++
        } else {
            PageBean.DEF_NUM = 1
        }

        HttpRequest.send(
            IHttpManager.request().collectSellerList(
                pageNum = PageBean.DEF_NUM.toString(), pageSize = "20"
            ),
            object : MyObservableSubscriber<ResultBean<BaseBean<SellerBean>>>() {
                override fun onSuccess(
                    t: ResultBean<BaseBean<SellerBean>>
                ) {
                    // Stops the refresh or load-more spinner before the result is checked, on
                    // success and failure alike.
                    finishRefresh(refresh)
                    if (t.isSuccess) {
                        if (!isLoad) {
                            // Cleared only after a successful first-page response, so a failed
                            // refresh keeps the rows already shown.
                            sellerList.clear()
                        }

                        t.data?.run {
                            list?.run { sellerList.addAll(this) }

                            // Load-more stays on while fewer rows are held than the server total.
                            // For example, with a total of 45, two pages hold 40 rows and it stays
                            // on; a third page brings 45 and turns it off.
                            if (this.total == sellerList.size) {
                                refresh?.setEnableLoadMore(false)
                            } else {
                                refresh?.setEnableLoadMore(true)
                            }
                        }
                        sellerAdapter?.notifyDataSetChanged()
                    } else {
                        // Undoes the page step from a failed load, so page 2 failing returns the
                        // counter to 1 and the next load asks for page 2 again.
                        if (isLoad) PageBean.DEF_NUM--
                        ToastUtils.showShort(t.msg)
                    }
                }

                override fun onFailed(t: String?) {
                    finishRefresh(refresh)
                    if (isLoad) PageBean.DEF_NUM--
                    ToastUtils.showShort(t)
                }

            }
        )
    }

    //跳转到卖家详情
    private inner class SellerDetailClickListener : IClickListener {
        /**
         * Starts the seller detail screen without any extras.
         */
        override fun onClickView(clickedView: View?) {
            startActivity(
                Intent(activity, SellerDetailActivity::class.java)
            )
        }

    }

    companion object {
        @JvmStatic
        fun newInstance(param1: Int) =
            CollectSellerFragment().apply {
                arguments = Bundle().apply {
                    putInt(ARG_PARAM1, param1)
                }
            }
    }
}
